package com.torvovik.clustertune.api

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.torvovik.clustertune.stubs.StandInDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// Shared by the tests of the API, the command line and the plug-in.

/**
 * Installs the device stand-in for a test of the API's entry points. Their container is one per
 * process (ExternalApiRequests) and would keep an earlier test's application and device, so it
 * is dropped first.
 */
internal fun installApiDevice(app: Context): StandInDevice {
    ExternalApiRequests::class.java.getDeclaredField("container").apply { isAccessible = true }.set(null, null)
    return StandInDevice.install(app)
}

/** Stores [decision] for [packageName] as the access dialog does; null forgets the app. */
internal fun decide(app: Context, packageName: String, label: String, decision: AccessDecision?) = runBlocking {
    val store = ExternalApiRequests.container(app).appAccess
    if (decision == null) store.remove(packageName) else store.decide(packageName, label, decision)
}

internal fun installApp(app: Context, packageName: String, label: String) {
    val info = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
}

/** Turns the main looper until [done]: for work that the app finishes on its own threads. */
internal fun idleUntil(timeoutMillis: Long = 30_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
