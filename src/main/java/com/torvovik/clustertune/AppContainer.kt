package com.torvovik.clustertune

import android.content.Context
import android.util.Log
import com.torvovik.clustertune.api.AppAccessStore
import com.torvovik.clustertune.data.InstalledAppRepository
import com.torvovik.clustertune.data.PerformanceRepository
import com.torvovik.clustertune.data.ProfileStorage
import com.torvovik.clustertune.data.SettingsStorage
import com.torvovik.clustertune.logging.HistoryLogger
import com.torvovik.clustertune.root.PrivilegedExecutionResolver
import com.torvovik.clustertune.root.host.ClusterTuneHostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * What every entry point of the app uses, built from its context. Containers share the stores
 * (one DataStore per file) and the process's one privileged host; [close] ends this container's
 * own work.
 */
class AppContainer(context: Context) {
    val appContext: Context = context.applicationContext
    val profileStorage = ProfileStorage(appContext)
    val settingsStorage = SettingsStorage(appContext)
    val appAccess = AppAccessStore(appContext)
    val historyLogger = HistoryLogger(profileStorage, settingsStorage)
    val installedAppRepository = InstalledAppRepository(appContext)
    val privilegedExecutionResolver: PrivilegedExecutionResolver
    val hostClient: ClusterTuneHostClient
    val repository: PerformanceRepository
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        val host = sharedHost(appContext)
        privilegedExecutionResolver = host.resolver
        hostClient = host.client
        repository = PerformanceRepository(
            appContext,
            profileStorage,
            settingsStorage,
            historyLogger,
            hostClient,
            privilegedExecutionResolver,
        )
        // Every host call, not only the state's reads, uses the execution method the settings name.
        scope.launch {
            settingsStorage.settings
                .catch { Log.w(TAG, "Settings unreadable; execution method not updated", it) }
                .collect { privilegedExecutionResolver.setConfiguredMethodId(it.privilegedExecutionMethodId) }
        }
    }

    fun close() = scope.cancel()

    private class SharedHost(val context: Context, val resolver: PrivilegedExecutionResolver, val client: ClusterTuneHostClient)

    private companion object {
        const val TAG = "ClusterTune"

        @Volatile private var shared: SharedHost? = null

        // A second client would launch a second host over the same nodes, so the process keeps
        // one, made again only for another application (as in tests).
        fun sharedHost(appContext: Context): SharedHost = synchronized(this) {
            shared?.takeIf { it.context === appContext } ?: PrivilegedExecutionResolver().let { resolver ->
                SharedHost(appContext, resolver, ClusterTuneHostClient(appContext, resolver))
            }.also { shared = it }
        }
    }
}
