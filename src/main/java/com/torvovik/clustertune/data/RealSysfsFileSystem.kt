/*
 * Reads the real filesystem: it lists subdirectories, optionally only those whose names start with
 * "policy", and reads trimmed file text. A root that cannot be listed gives an empty list.
 */
package com.torvovik.clustertune.data

import java.io.File

class RealSysfsFileSystem : SysfsFileSystem {
    override fun listPolicyDirectories(root: String): List<String> =
        File(root).listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("policy") }
            ?.map(File::getAbsolutePath)
            ?: emptyList()

    override fun listDirectories(root: String): List<String> =
        File(root).listFiles()
            ?.filter { it.isDirectory }
            ?.map(File::getAbsolutePath)
            ?: emptyList()

    /**
     * A failed read gives null, and so does whitespace-only content such as "\n" once it is
     * trimmed.
     */
    override fun readText(path: String): String? =
        runCatching { File(path).readText().trim() }
            .getOrNull()
            ?.ifBlank { null }
}
