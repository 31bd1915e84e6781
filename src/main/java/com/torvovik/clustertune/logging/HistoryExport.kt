/*
 * Builds a plain-text report of history entries and shares it as a file. historyExportText writes
 * a header with the app version, device and Android release, then one block per entry.
 * createHistoryShareIntent runs on the IO dispatcher and writes that text to a fixed cache file,
 * replacing it on each call. It then exposes the file through a FileProvider URI and wraps it in
 * an ACTION_SEND intent that grants read access.
 */
package com.torvovik.clustertune.logging

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.FileProvider

import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun historyExportText(
    entries: List<ProfileSwitchHistoryEntry>,
    appVersion: String,
    device: String,
    androidVersion: String,
): String = buildString {
    appendLine("ClusterTune history")
    appendLine("App version: $appVersion")
    appendLine("Device: $device")
    appendLine("Android: $androidVersion")
    // Entries are written in the order given, because nothing here sorts them.
    appendLine("Entries: ${entries.size} (newest first)")
    appendLine()
    // Locale.ROOT keeps the digits stable, and the default time zone supplies the offset; for
    // example, timestamp 0 in UTC prints as "1970-01-01 00:00:00 +0000".
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)
    entries.forEach { entry ->
        appendLine("${format.format(Date(entry.timestampMillis))} [${entry.eventType.label}] ${entry.profileName}")
        appendLine(entry.trigger)
        appendLine()
    }
}

suspend fun createHistoryShareIntent(context: Context, entries: List<ProfileSwitchHistoryEntry>): Intent =
    withContext(Dispatchers.IO) {
    val pm = context.packageManager
    val version = pm.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    // Checking isDirectory first avoids calling mkdirs on an existing folder, where it would
    // return false. If the folder cannot be created, check throws IllegalStateException.
    val dir = File(context.cacheDir, "history").apply { check(isDirectory || mkdirs()) }
    val file = File(dir, "clustertune-history.txt")
    file.writeText(
        historyExportText(
            entries = entries,
            appVersion = version,
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = Build.VERSION.RELEASE,
        ),
    )
    // The authority must match a FileProvider the app declares, with paths that cover this cache
    // folder; otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )
    Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "ClusterTune history")
        // The URI also goes into clipData because the read-grant flag covers the intent's data and
        // clip data, not its extras.
        clipData = ClipData.newUri(context.contentResolver, "ClusterTune history", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    }
