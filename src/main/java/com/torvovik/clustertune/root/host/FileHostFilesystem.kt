package com.torvovik.clustertune.root.host

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

/**
 * The device's files under [root]: "/" on a phone, a folder for the device stand-in. Paths stay
 * absolute device paths and are resolved below [root].
 */
class FileHostFilesystem(private val root: File = File("/")) : HostFilesystem {
    private var mutationError: String? = null

    private fun file(path: String) = File(root, path.removePrefix("/"))

    override fun read(path: String): String? =
        runCatching { file(path).readText().trim() }.getOrNull()

    override fun mode(path: String): Int? = runCatching {
        // Bit 8 - ordinal is owner read (0x100) down to others execute (0x1).
        Files.getPosixFilePermissions(file(path).toPath()).sumOf { 1 shl (8 - it.ordinal) }
    }.getOrNull()

    override fun list(path: String): List<String> = file(path).list()?.sorted().orEmpty()

    @Synchronized
    override fun mutate(mutations: List<HostMutation>): Boolean = try {
        mutations.forEach(::apply)
        mutationError = null
        true
    } catch (error: Exception) {
        mutationError = error.message ?: error.javaClass.simpleName
        false
    }

    @Synchronized
    override fun lastMutationError(): String? = mutationError

    private fun apply(mutation: HostMutation) {
        when (mutation) {
            is HostMutation.Write -> write(mutation.path, mutation.value)
            is HostMutation.WriteName -> write(mutation.path, mutation.value)
            is HostMutation.WritePreferred -> {
                // The fallback is written when the kernel refuses or ignores the preferred value.
                val accepted = runCatching { write(mutation.path, mutation.preferred) }.isSuccess &&
                    read(mutation.path) == mutation.preferred
                if (!accepted) write(mutation.path, mutation.fallback)
            }
            is HostMutation.WriteCandidatesNoReadback -> {
                val failures = mutation.candidates.map { candidate ->
                    runCatching { write(mutation.path, candidate) }.exceptionOrNull() ?: return
                }
                error("no candidate accepted for ${mutation.path}: ${failures.lastOrNull()?.message}")
            }
            is HostMutation.Chmod -> Files.setPosixFilePermissions(
                file(mutation.path).toPath(),
                PosixFilePermission.entries.filterTo(mutableSetOf()) { mutation.mode and (1 shl (8 - it.ordinal)) != 0 },
            )
        }
    }

    private fun write(path: String, value: String) {
        // One write call, as sysfs takes a value from a single write.
        file(path).outputStream().use { it.write(value.toByteArray()) }
    }
}
