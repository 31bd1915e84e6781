package com.torvovik.clustertune.overlay

import android.app.Application
import android.os.Looper
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.VisibleAppSnapshot
import com.torvovik.clustertune.apps.VisibleAppWindowEvents
import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.root.host.HostAppWindow
import com.torvovik.clustertune.stubs.StandInDevice
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the overlay and tile tests: the stores and the visible apps are one per process. */
internal const val GAME = "com.example.game"
internal const val POLICY0_MAX = "/sys/devices/system/cpu/cpufreq/policy0/scaling_max_freq"

/** A container on a new stand-in device whose stores hold [settings], no profile in effect and no assignments. */
internal fun freshContainer(app: Application, settings: AppSettings, vararg visible: String): Pair<StandInDevice, AppContainer> {
    val device = StandInDevice.install(app)
    val container = AppContainer(app)
    runBlocking {
        container.settingsStorage.update { settings.copy(privilegedExecutionMethodId = StandInDevice.METHOD_ID) }
        container.profileStorage.run {
            resetProfiles()
            saveNormalSettings(StoredNormalSettings(emptyMap(), null, ProfileControls(), null))
            saveEffectiveProfileState(null)
            appProfileAssignments.first().forEach { deleteAppProfileAssignment(it.packageName) }
        }
    }
    VisibleAppWindowEvents.publish(VisibleAppSnapshot(visible.map { HostAppWindow(it, 0, true, 1L) }))
    return device to container
}

/** Runs the main looper (and [step]) until [condition] holds; the host and the stores work on other threads. */
internal fun waitFor(what: String, step: () -> Unit = {}, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < end) {
        step()
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
