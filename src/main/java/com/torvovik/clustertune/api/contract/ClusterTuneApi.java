/*
 * Constants that make up ClusterTune's local API contract: a content URI authority and
 * per-resource URIs, method names, request extra keys, result keys, error code strings, and a
 * shell receiver component with its extras. Every value is a compile-time string or int built from
 * PACKAGE and the Resource names, so renaming one of those shifts each value derived from it.
 */
package com.torvovik.clustertune.api.contract;

/** Versioned public contract for ClusterTune's local resource API. */
public final class ClusterTuneApi {
    public static final int VERSION = 1;

    public static final String PACKAGE = "com.torvovik.clustertune";
    /**
     * Resolves to "com.torvovik.clustertune.api", keeping the authority under the package name.
     */
    public static final String AUTHORITY = PACKAGE + ".api";

    /**
     * Each path aliases its Resource name, so a path and its resource name cannot drift apart.
     */
    public static final String PATH_STATE = Resource.STATE;
    public static final String PATH_TUNING = Resource.TUNING;
    public static final String PATH_PROFILE = Resource.PROFILE;
    public static final String PATH_APP = Resource.APP;

    public static final String URI = "content://" + AUTHORITY;
    public static final String URI_STATE = URI + "/" + Resource.STATE;
    public static final String URI_TUNING = URI + "/" + Resource.TUNING;
    public static final String URI_PROFILE = URI + "/" + Resource.PROFILE;
    public static final String URI_APP = URI + "/" + Resource.APP;

    /**
     * CPU and GPU units differ by a factor of 1000: 1 GHz is 1000000 in CPU kHz but 1000000000 in
     * GPU Hz.
     */
    public static final String CPU_FREQUENCY_UNIT = "kHz";
    // GPU frequency resources are exposed in Hertz.
    public static final String GPU_FREQUENCY_UNIT = "Hz";

    /**
     * The private constructors here and in the nested classes block instantiation; these classes
     * only hold static constants.
     */
    private ClusterTuneApi() {}

    public static final class Resource {
        public static final String API = "api";
        public static final String STATE = "state";
        public static final String TUNING = "tuning";
        public static final String PROFILE = "profile";
        public static final String APP = "app";
        public static final String DEVICE = "device";

        private Resource() {}
    }

    /**
     * Each method name is a Resource name, a dot and a verb, such as "tuning.set".
     */
    public static final class Method {
        public static final String API_INFO = "api.info";
        public static final String STATE_GET = "state.get";
        public static final String TUNING_GET = "tuning.get";
        public static final String TUNING_SET = "tuning.set";
        public static final String PROFILE_LIST = "profile.list";
        public static final String PROFILE_APPLY = "profile.apply";
        public static final String APP_LIST = "app.list";
        public static final String APP_SET = "app.set";
        public static final String APP_CLEAR = "app.clear";
        public static final String DEVICE_GET = "device.get";

        private Method() {}
    }

    public static final class Extra {
        /**
         * Shares the string "api_version" with Result.API_VERSION.
         */
        public static final String API_VERSION = "api_version";
        public static final String IF_REVISION = "if_revision";

        private Extra() {}
    }

    public static final class Result {
        /**
         * Result.OK and ErrorCode.OK hold the same string "ok".
         */
        public static final String OK = "ok";
        public static final String CODE = "code";
        public static final String MESSAGE = "message";
        public static final String DATA = "data";
        public static final String API_VERSION = "api_version";

        private Result() {}
    }

    /**
     * Sixteen error codes, all lowercase snake_case strings.
     */
    public static final class ErrorCode {
        public static final String OK = "ok";
        public static final String INVALID_ARGUMENT = "invalid_argument";
        public static final String UNSUPPORTED_VERSION = "unsupported_version";
        public static final String UNSUPPORTED = "unsupported";
        public static final String PROFILE_NOT_FOUND = "profile_not_found";
        public static final String AMBIGUOUS_PROFILE = "ambiguous_profile";
        public static final String CONFLICT = "conflict";
        public static final String ACCESS_PENDING = "access_pending";
        public static final String ACCESS_DENIED = "access_denied";
        public static final String APPLY_FAILED = "apply_failed";
        public static final String PERSISTENCE_FAILED = "persistence_failed";
        public static final String SUPERSEDED = "superseded";
        public static final String UNKNOWN_METHOD = "unknown_method";
        public static final String RESPONSE_TOO_LARGE = "response_too_large";
        public static final String UNAVAILABLE = "unavailable";
        public static final String OPERATION_FAILED = "operation_failed";

        private ErrorCode() {}
    }

    public static final class Shell {
        /**
         * The leading dot makes the class name relative to PACKAGE in Android's flattened
         * component form, so this names com.torvovik.clustertune.api.ShellApiReceiver. Changing
         * PACKAGE moves this receiver and AUTHORITY together.
         */
        public static final String RECEIVER = PACKAGE + "/.api.ShellApiReceiver";
        /**
         * Intent extra keys for the shell receiver named by RECEIVER.
         */
        public static final String EXTRA_METHOD = "method";
        public static final String EXTRA_ARG = "arg";

        private Shell() {}
    }
}
