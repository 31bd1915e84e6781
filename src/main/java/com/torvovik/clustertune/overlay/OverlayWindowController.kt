package com.torvovik.clustertune.overlay

import android.view.View
import android.view.WindowManager

/** Adds and removes the service's overlay windows; call on the main thread. */
class OverlayWindowController(private val windowManager: WindowManager) {
    private val views = mutableMapOf<OverlayType, View>()

    /** Shows [view] as the window of [type], in place of the one shown before. */
    fun show(type: OverlayType, view: View, params: WindowManager.LayoutParams) {
        dismiss(type)
        windowManager.addView(view, params)
        views[type] = view
    }

    /** False when no window of [type] was shown. */
    fun dismiss(type: OverlayType): Boolean {
        val view = views.remove(type) ?: return false
        windowManager.removeViewImmediate(view)
        return true
    }

    fun isShowing(type: OverlayType): Boolean = type in views

    fun view(type: OverlayType): View? = views[type]

    val isPerformanceHudShowing: Boolean get() = isShowing(OverlayType.PERFORMANCE_HUD)

    val isIdle: Boolean get() = views.isEmpty()
}
