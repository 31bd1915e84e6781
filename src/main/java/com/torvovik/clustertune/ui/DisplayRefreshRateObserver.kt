/*
 * Exposes the refresh rate of the display showing the current view as Compose state, in whole
 * frames per second via nominalDisplayRefreshRateFps. The value is read when the state is created,
 * then kept current by a DisplayManager listener on the main looper that is removed when the
 * effect is disposed. Removing the display sets it to null.
 */
package com.torvovik.clustertune.ui

import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import com.torvovik.clustertune.apps.nominalDisplayRefreshRateFps

@Composable
fun rememberCurrentDisplayRefreshRateFps(): Int? {
    val context = LocalContext.current.applicationContext
    val view = LocalView.current
    val displayManager = remember(context) {
        context.getSystemService(DisplayManager::class.java)
    }
    // Falls back to the default display when the view has no display yet; a later change in
    // displayId recreates both the state and the listener.
    val displayId = view.display?.displayId ?: Display.DEFAULT_DISPLAY
    val refreshRateFps = remember(displayManager, displayId) {
        mutableStateOf(readCurrentRate(displayManager, displayId))
    }

    DisposableEffect(displayManager, displayId) {
        if (displayManager == null) {
            // Without a DisplayManager there is nothing to observe, so the state keeps its initial
            // null.
            return@DisposableEffect onDispose { }
        }
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(changedDisplayId: Int) {
                if (changedDisplayId == displayId) {
                    refreshRateFps.value = readCurrentRate(displayManager, displayId)
                }
            }

            override fun onDisplayChanged(changedDisplayId: Int) {
                if (changedDisplayId == displayId) {
                    refreshRateFps.value = readCurrentRate(displayManager, displayId)
                }
            }

            override fun onDisplayRemoved(changedDisplayId: Int) {
                if (changedDisplayId == displayId) {
                    refreshRateFps.value = null
                }
            }
        }
        displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // Re-reads after registering so a change between the first read and registration is not
        // missed.
        refreshRateFps.value = readCurrentRate(displayManager, displayId)
        onDispose {
            displayManager.unregisterDisplayListener(listener)
        }
    }

    return refreshRateFps.value
}

private fun readCurrentRate(
    displayManager: DisplayManager?,
    displayId: Int,
): Int? {
    // Yields null when the manager or the display is missing.
    return displayManager
        ?.getDisplay(displayId)
        ?.refreshRate
        ?.let(::nominalDisplayRefreshRateFps)
}
