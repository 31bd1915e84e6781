// Stands in for the phone under Robolectric: the device tree, the privileged launch, the foreground
// apps and the frame timing. Only stand-in runs and tests install it; nothing on a phone reaches it.
package com.torvovik.clustertune.stubs

import android.content.Context
import android.os.Build
import com.torvovik.clustertune.root.HostLaunchRequest
import com.torvovik.clustertune.root.PrivilegedExecutionResolver
import com.torvovik.clustertune.root.host.ClusterTuneHostService
import com.torvovik.clustertune.root.host.FileGovernorSettingsStore
import com.torvovik.clustertune.root.host.HostAppMonitor
import com.torvovik.clustertune.root.host.HostAppWindow
import com.torvovik.clustertune.root.host.HostGovernorSettings
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.util.ReflectionHelpers

/**
 * One stand-in phone: [install] builds its files in [root] and registers the execution method that
 * runs the project's host in this process on them.
 */
class StandInDevice private constructor(val context: Context, val root: File) {
    val fs = StandInFilesystem(root)
    internal val frames = StandInFrameSource()
    private val sources = CopyOnWriteArrayList<StandInTaskSource>()

    @Volatile
    internal var windows: List<HostAppWindow> = emptyList()
        private set

    /** The running host, null before the first launch and after [stopHost]. */
    var host: ClusterTuneHostService? = null
        private set

    fun file(path: String) = File(root, path.removePrefix("/"))

    fun read(path: String) = file(path).readText().trim()

    fun write(path: String, value: String) = file(path).writeText("$value\n")

    /** Shows [packageNames] as the visible apps on display 0, the first one focused. */
    fun setForeground(vararg packageNames: String) {
        val now = System.currentTimeMillis()
        windows = packageNames.mapIndexed { index, packageName ->
            HostAppWindow(packageName, 0, index == 0, now - index, packageName)
        }
        sources.forEach { it.changed() }
    }

    /** Presents [count] frames of [packageName] at [fps]. */
    fun renderFrames(packageName: String, fps: Double, count: Int) = frames.render(packageName, fps, count)

    /** Ends the host as if its process died; the client launches a new one on its next call. */
    @Synchronized
    fun stopHost() {
        host?.close()
        host = null
    }

    @Synchronized
    internal fun startHost(request: HostLaunchRequest): ClusterTuneHostService {
        stopHost()
        val journal = file("/data/local/tmp/clustertune-governors-${request.ownerUid}").apply { mkdirs() }
        val governors = HostGovernorSettings(fs, FileGovernorSettingsStore(journal), read("/proc/sys/kernel/random/boot_id"))
        return ClusterTuneHostService(
            fs = fs,
            ownerUid = request.ownerUid,
            methodId = request.methodId,
            governors = governors,
            appMonitor = HostAppMonitor(request.ownerUid) { changed -> StandInTaskSource(this, changed) },
            telemetrySource = frames,
            exit = {},
        ).also { host = it }
    }

    internal fun addSource(source: StandInTaskSource) {
        sources += source
    }

    internal fun removeSource(source: StandInTaskSource) {
        sources -= source
    }

    companion object {
        const val METHOD_ID = "standin"

        private var installed: StandInDevice? = null

        /** Builds a device in a new temporary folder (or [root]) and makes it the execution method. */
        @Synchronized
        fun install(context: Context, root: File = Files.createTempDirectory("clustertune-device").toFile()): StandInDevice {
            StandInDeviceTree.build(root)
            ReflectionHelpers.setStaticField(Build::class.java, "SOC_MODEL", StandInDeviceTree.SOC_NAME)
            // Robolectric gives the app no APK; the launch names one that the stand-in host never opens.
            context.applicationInfo.apply { if (sourceDir == null) sourceDir = File(root, "data/app/base.apk").path }
            // The host of an earlier device (an earlier test) ends with its device.
            installed?.stopHost()
            return StandInDevice(context.applicationContext, root).also {
                installed = it
                PrivilegedExecutionResolver.register(StandInExecutionMethod(it))
            }
        }
    }
}
