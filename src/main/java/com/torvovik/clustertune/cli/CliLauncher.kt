package com.torvovik.clustertune.cli

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.IOException

/**
 * Keeps the `clustertune` launcher script current in the app's external-files directory. The script
 * carries this build's package name and starts [Main] from the installed APK through `app_process`.
 */
internal object CliLauncher {
    const val FILE_NAME = "clustertune"

    /** Installs or refreshes the launcher. Does nothing when external storage is unavailable. */
    fun publish(context: Context) {
        // Null when external storage is unavailable.
        val directory = context.getExternalFilesDir(null) ?: return

        val target = File(directory, FILE_NAME)
        // Only rewrite the launcher when its content has changed.
        val body = script(
            packageName = context.packageName,
            path = target.absolutePath,
        )
        try {
            if (target.isFile && target.readText() == body) return
            // Write beside the target and rename into place, so a half-written launcher is never the
            // file a shell picks up.
            val staging = File(directory, "$FILE_NAME.tmp")
            staging.writeText(body)
            // renameTo reports failure by returning false, so it is turned into IOException to
            // reach the same log path.
            if (!staging.renameTo(target)) throw IOException("Could not replace $target")
        } catch (e: IOException) {
            // Publishing never throws. Failures are only logged.
            Log.w("ClusterTuneCli", "Could not publish the command-line launcher", e)
        }
    }

    /**
     * `${'$'}` emits a literal dollar for the shell to expand at run time. `$path` and
     * `$packageName` are filled in now.
     */
    @VisibleForTesting
    internal fun script(packageName: String, path: String): String =
        """
        |#!/system/bin/sh
        |# ClusterTune command line, kept up to date by ClusterTune and removed with it.
        |# Usage: adb shell sh $path help
        |apk=${'$'}(pm path $packageName 2>/dev/null | head -n 1)
        |apk=${'$'}{apk#package:}
        |if [ -z "${'$'}apk" ]; then
        |    echo "clustertune: ClusterTune ($packageName) is not installed" >&2
        |    exit 4
        |fi
        |CLUSTERTUNE_PACKAGE=$packageName CLASSPATH="${'$'}apk" exec app_process /system/bin ${Main::class.java.name} "${'$'}@"
        |""".trimMargin()
}
