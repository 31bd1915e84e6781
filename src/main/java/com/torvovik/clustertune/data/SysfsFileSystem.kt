package com.torvovik.clustertune.data

/** Read access to the CPU frequency tree in sysfs. */
interface SysfsFileSystem {
    /** Absolute paths of the `policy*` directories under [root]. */
    fun listPolicyDirectories(root: String): List<String>

    /** Absolute paths of every directory under [root]. */
    fun listDirectories(root: String): List<String>

    /** The trimmed text of [path], or null when it can't be read or is blank. */
    fun readText(path: String): String?
}
