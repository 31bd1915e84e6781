@file:JvmName("AppAccessStoreKt")

package com.torvovik.clustertune.api

import android.content.Context
import android.content.pm.PackageManager
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared at top level so every store shares one DataStore for this file name.
 */
internal val Context.appAccessDataStore by preferencesDataStore(name = "clustertune_app_access")

/** User-facing label of an installed app, or null when the package is not installed. */
fun appLabel(context: Context, packageName: String): String? =
    try {
        val app = context.packageManager.getApplicationInfo(packageName, 0)
        // A blank label falls back to the package name, so an installed app never shows an empty
        // string.
        app.loadLabel(context.packageManager).toString().ifBlank { packageName }
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

/** User-facing name for a caller package, distinguishing ADB shell from ordinary apps. */
fun accessLabel(context: Context, packageName: String): String =
    if (packageName == ADB_PACKAGE) ADB_LABEL
    else appLabel(context, packageName) ?: packageName
