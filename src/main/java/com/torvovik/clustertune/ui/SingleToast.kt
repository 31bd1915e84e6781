package com.torvovik.clustertune.ui

import android.content.Context
import android.widget.Toast

/** Shows one toast at a time: a new one replaces the one still on screen. */
object SingleToast {
    private var current: Toast? = null

    /** [durationLength] is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. Call on the main thread. */
    fun show(context: Context, text: CharSequence, durationLength: Int) {
        current?.cancel()
        current = Toast.makeText(context.applicationContext, text, durationLength).also { it.show() }
    }
}
