package com.torvovik.clustertune.plugin

/**
 * Extra names and values of Tasker's extensions to the Locale plugin interface.
 */
object TaskerExtensions {
    /** Requested timeout, in milliseconds. */
    const val TIMEOUT_MILLIS: Int = 15_000

    /** Extra carrying the requested timeout. */
    const val REQUESTED_TIMEOUT: String = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT"

    /** Extra listing the variables an action sets. */
    const val RELEVANT_VARIABLES: String = "net.dinglisch.android.tasker.RELEVANT_VARIABLES"

    /** Extra naming the keys whose values get variables replaced. */
    const val VARIABLE_REPLACE_KEYS: String = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"

    // The completion intent, which tells where the result must go.

    /** The completion intent as a URI string. */
    const val COMPLETION_INTENT: String = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT"

    /** Set when the completion intent addresses a service instead of broadcasting. */
    const val CALL_SERVICE: String = "net.dinglisch.android.tasker.EXTRA_CALL_SERVICE"

    /**
     * Package of the service; together with CALL_SERVICE it forms the explicit component the
     * result is sent to.
     */
    const val CALL_SERVICE_PACKAGE: String = "net.dinglisch.android.tasker.EXTRA_CALL_SERVICE_PACKAGE"

    /** Whether the service has to be started as a foreground service. */
    const val CALL_SERVICE_FOREGROUND: String = "net.dinglisch.android.tasker.EXTRA_CALL_SERVICE_FOREGROUND"

    // Extras put on the completion intent.

    /** Variables to set on the caller. */
    const val VARIABLES: String = "net.dinglisch.android.tasker.extras.VARIABLES"

    /** -1 on success, 2 on failure. */
    const val RESULT_CODE: String = "net.dinglisch.android.tasker.extras.RESULT_CODE"

    /**
     * The value of Android's Activity.RESULT_OK. It is used as the ordered-broadcast result and as
     * the RESULT_CODE extra.
     */
    const val RESULT_CODE_OK: Int = -1

    /**
     * Sent in the same two places as RESULT_CODE_OK when the action did not succeed.
     */
    const val RESULT_CODE_FAILED: Int = 2

    /** Tasker's error message variable. */
    const val VARIABLE_ERROR_MESSAGE: String = "%errmsg"
}
