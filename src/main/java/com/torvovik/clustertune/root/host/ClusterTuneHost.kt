package com.torvovik.clustertune.root.host

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.UserHandle
import android.util.Log
import kotlin.system.exitProcess

/**
 * The host process that app_process starts with privileges. It hands its binder to the app by a
 * broadcast to the app's package that carries the launch token.
 */
object ClusterTuneHost {
    internal const val ACTION_HOST_READY = "com.torvovik.clustertune.action.HOST_READY"
    internal const val EXTRA_TOKEN = "token"
    internal const val EXTRA_HOST = "host"
    internal const val KEY_BINDER = "binder"

    /** The broadcast that hands [binder] to [packageName]; [token] ties it to one launch. */
    internal fun readyIntent(packageName: String, token: String, binder: IBinder): Intent =
        Intent(ACTION_HOST_READY)
            .setPackage(packageName)
            .putExtra(EXTRA_TOKEN, token)
            .putExtra(EXTRA_HOST, Bundle().apply { putBinder(KEY_BINDER, binder) })

    /** Arguments: the app's uid, the launch token, the execution method id and the app's package. */
    @JvmStatic
    fun main(args: Array<String>) {
        val (ownerUid, token, methodId, packageName) = args
        Looper.prepareMainLooper()
        val main = Handler(Looper.getMainLooper())
        val fs = FileHostFilesystem()
        val governors = runCatching { HostGovernorSettings.createIfSupported(fs, ownerUid.toInt()) }
            .onFailure { Log.w(ClusterTuneHostService.TAG, "Governor control unavailable", it) }
            .getOrNull()
        val service = ClusterTuneHostService(
            fs = fs,
            ownerUid = ownerUid.toInt(),
            methodId = methodId,
            governors = governors,
            appMonitor = HostAppMonitor(ownerUid.toInt()),
            telemetrySource = SurfaceFlingerTelemetrySource(ProcessHostCommandRunner()),
            exit = { main.post { exitProcess(0) } },
        )
        // The system context lets a process without an app of its own send the broadcast.
        val thread = Class.forName("android.app.ActivityThread").getMethod("systemMain").invoke(null)
        val context = thread.javaClass.getMethod("getSystemContext").invoke(thread) as Context
        context.sendBroadcastAsUser(readyIntent(packageName, token, service), UserHandle.getUserHandleForUid(ownerUid.toInt()))
        // A host that no app greets (the app died meanwhile) does not stay behind.
        main.postDelayed({ if (!service.greeted) exitProcess(0) }, 60_000L)
        Looper.loop()
    }
}
