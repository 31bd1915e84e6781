/*
 * Writes history entries to profile storage and keeps storage and reporting errors from escaping,
 * except cancellation. record stamps the current time, truncates the text and hands the entry to
 * append. failure turns an exception into an ERROR entry only when the shared gate sees a new
 * message for its key, and recovered clears a key so its next failure is reported again. append
 * reads the history limit from settings and stores the entry. When that write fails, it only logs,
 * at most once per distinct message.
 */
package com.torvovik.clustertune.logging

import android.util.Log

import com.torvovik.clustertune.data.ProfileStorage
import com.torvovik.clustertune.data.SettingsStorage
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

/**
 * Best-effort local history sink. History-storage failures are only logged and
 * must not recursively request more history writes.
 */
class HistoryLogger(
    private val profiles: ProfileStorage,
    private val settings: SettingsStorage,
) {
    /**
     * The gate lives in the companion object, so every HistoryLogger instance shares it.
     */
    private companion object {
        const val TAG = "ClusterTuneHistory"
        val failureGate = HistoryFailureGate()
    }

    suspend fun record(
        type: HistoryEventType,
        title: String,
        details: String,
    ) = append(
        ProfileSwitchHistoryEntry(
            System.currentTimeMillis(),
            null,
            title.take(160),
            details.take(800),
            type,
            false,
        ),
    )

    suspend fun failure(
        key: String,
        title: String,
        error: Throwable,
        detail: String = "",
    ) {
        // Rethrowing keeps coroutine cancellation propagating instead of recording it as an error.
        if (error is CancellationException) throw error
        val message = error.message ?: error.javaClass.simpleName
        // Blank parts are dropped; for example, detail "sync" with message "timeout" gives "sync ·
        // timeout".
        val trigger = (listOf(detail, message).filter(String::isNotBlank).joinToString(" · ")).take(800)
        // The gate message includes the title and exception class, so an exact repeat is
        // suppressed, while a changed message is reported again.
        if (!failureGate.accept(key, "$title: ${error.javaClass.name}: $trigger")) return
        Log.w(TAG, "$title: $trigger", error)
        record(HistoryEventType.ERROR, title, trigger)
    }

    fun recovered(key: String) = failureGate.recovered(key)

    suspend fun append(entry: ProfileSwitchHistoryEntry) {
        try {
            // The stored limit is clamped; for example, 0 becomes 1 and 5000 becomes 1000.
            val limit = settings.settings.first().profileSwitchHistoryLimit.coerceIn(1, 1000)
            profiles.appendProfileSwitchHistory(
                entry.copy(
                    profileName = entry.profileName.take(160),
                    trigger = entry.trigger.take(800),
                ),
                limit,
            )
            // A successful write clears the storage key, so a later storage failure gets logged
            // again.
            failureGate.recovered("history-storage")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            val message = error.message ?: error.javaClass.name
            // This branch only logs and never calls failure or record, so a storage error cannot
            // trigger another history write.
            if (failureGate.accept("history-storage", message)) {
                Log.w(TAG, "Unable to record history event", error)
            }
        }
    }
}
