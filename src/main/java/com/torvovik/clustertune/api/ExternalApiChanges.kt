/*
 * Publishes content-change notifications on four content URIs when tuning runtime state, normal
 * settings, profiles, or app assignments and the auto-tune flag change. install starts one
 * coroutine per source on a supervisor scope, so one failed observer is logged without cancelling
 * the others. Each source is deduplicated and its first value dropped, so subscribers hear only
 * real changes. Notifications go through the ContentResolver captured at install.
 */
package com.torvovik.clustertune.api

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.data.ProfileStorage
import com.torvovik.clustertune.data.SettingsStorage
import com.torvovik.clustertune.data.retryTransientReads
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

internal object ExternalApiChanges {
    private const val TAG = "ExternalApiChanges"
    val STATE_URI: Uri = Uri.parse("content://com.torvovik.clustertune.api/state")
    val TUNING_URI: Uri = Uri.parse("content://com.torvovik.clustertune.api/tuning")
    val PROFILE_URI: Uri = Uri.parse("content://com.torvovik.clustertune.api/profile")
    val APP_URI: Uri = Uri.parse("content://com.torvovik.clustertune.api/app")

    private val installed = AtomicBoolean(false)
    @Volatile
    private var resolver: ContentResolver? = null

    fun install(context: Context) {
        // compareAndSet makes install run once; later calls return at once, even with a different
        // context.
        if (!installed.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        // Set before any observer launches, so every notification from these flows has a resolver.
        resolver = appContext.contentResolver
        val scope = CoroutineScope(
            SupervisorJob() +
                Dispatchers.Default +
                CoroutineExceptionHandler { _, throwable -> Log.w(TAG, "API change observer stopped", throwable) }
        )
        val profileStorage = ProfileStorage(appContext)
        val settingsStorage = SettingsStorage(appContext)

        scope.launch {
            // Only active, targetFps and packageName are compared, so changes to other state
            // fields publish nothing.
            AdaptiveTuneRuntime.state
                .map { Triple(it.active, it.targetFps, it.packageName) }
                .changes()
                .collect { notify(STATE_URI) }
        }
        scope.launch {
            profileStorage.normalSettings
                .retrying()
                .changes()
                .collect { notify(TUNING_URI) }
        }
        scope.launch {
            // Pairing profiles with display order means a reorder alone still notifies
            // PROFILE_URI.
            combine(profileStorage.profiles, profileStorage.displayOrder) { profiles, order -> profiles to order }
                .retrying()
                .changes()
                .collect { notify(PROFILE_URI) }
        }
        scope.launch {
            // Only the autoTuneEnabled flag is taken from settings, so other setting edits do not
            // notify APP_URI.
            combine(
                profileStorage.appProfileAssignments,
                settingsStorage.settings.map { it.autoTuneEnabled },
            ) { assignments, autoTuneEnabled -> assignments to autoTuneEnabled }
                .retrying()
                .changes()
                .collect { notify(APP_URI) }
        }
    }

    fun notifyState() {
        notify(STATE_URI)
    }

    private fun notify(uri: Uri) {
        // Before install the resolver is null and this does nothing; a failing notifyChange is
        // logged and swallowed.
        resolver?.let { contentResolver ->
            runCatching { contentResolver.notifyChange(uri, null) }
                .onFailure { Log.w(TAG, "Could not publish API change for $uri", it) }
        }
    }

    // Emits only actual changes, skipping the initial value.
    private fun <T> Flow<T>.changes(): Flow<T> = distinctUntilChanged().drop(1)

    /**
     * Each error passed to this callback by retryTransientReads is logged under this tag.
     */
    private fun <T> Flow<T>.retrying(): Flow<T> = retryTransientReads(this) { error ->
        Log.w(TAG, "Retrying API change source", error)
    }
}
