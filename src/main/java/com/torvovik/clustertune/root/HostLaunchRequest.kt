package com.torvovik.clustertune.root

/**
 * What a launch needs: the app's APK (the host's classes), its uid and package (whom the host serves
 * and reports to) and a token that ties the host's report to this launch.
 */
data class HostLaunchRequest(
    val methodId: String,
    val packageName: String,
    val apkPath: String,
    val ownerUid: Int,
    val token: String,
) {
    /**
     * The shell command that starts the host from the APK with app_process. The host runs detached
     * with its output dropped, so the command returns at once.
     */
    fun hostLauncher(): String =
        "(CLASSPATH='${apkPath.replace("'", "'\\''")}' /system/bin/app_process /system/bin " +
            "--nice-name=clustertune-host com.torvovik.clustertune.root.host.ClusterTuneHost " +
            "$ownerUid $token $methodId $packageName </dev/null >/dev/null 2>&1 &)"
}
