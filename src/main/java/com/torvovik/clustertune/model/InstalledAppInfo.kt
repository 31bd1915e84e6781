/*
 * Holds an installed app's package name and label, plus an optional icon.
 */
package com.torvovik.clustertune.model

import android.graphics.drawable.Drawable

data class InstalledAppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable? = null,
)
