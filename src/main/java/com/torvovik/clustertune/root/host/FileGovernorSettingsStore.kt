/*
 * Keeps a governor ownership record (a boot id plus each node's id, original, applied and mode
 * values) in a versioned properties file, guarded by an exclusive lock file held for the store's
 * lifetime. Construction takes the lock or fails, load parses and validates the data file, save
 * replaces it by writing a synced temp file and renaming it, and close releases the lock.
 */
package com.torvovik.clustertune.root.host

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

class FileGovernorSettingsStore(private val directory: File) : GovernorSettingsStore, AutoCloseable {
    private val file = RandomAccessFile(File(directory, LOCK_NAME), "rw")
    /**
     * tryLock gives null when another process holds the lock; the catch closes the file before
     * rethrowing, because a failed constructor leaves no object to close.
     */
    private val lock = try {
        file.channel.tryLock() ?: error("another host owns governor settings")
    } catch (error: Throwable) {
        file.close()
        throw error
    }

    override fun load(): GovernorRecord? {
        val target = File(directory, DATA_NAME)
        if (!target.exists()) return null
        // Size is checked before parsing, so anything over 32 KiB is rejected unread.
        require(target.length() <= MAX_BYTES) { "invalid governor journal size" }
        val values = Properties()
        target.inputStream().use(values::load)
        require(values.getProperty("version") == VERSION) { "unknown governor journal format" }
        val count = values.getProperty("count").toInt()
        // The upper bound is exclusive, so 65 passes and 66 fails.
        require(count in 0 until MAX_COUNT) { "invalid governor count" }
        return GovernorRecord(
            bootId = values.getProperty("boot").requireNotNull(),
            nodes = (0 until count).map { index ->
                OwnedGovernor(
                    id = values.getProperty("id.$index").requireNotNull(),
                    original = values.getProperty("original.$index").requireNotNull(),
                    applied = values.getProperty("applied.$index").requireNotNull(),
                    mode = values.getProperty("mode.$index").toInt(),
                )
            },
        )
    }

    override fun save(record: GovernorRecord) {
        val values = Properties().apply {
            setProperty("version", VERSION)
            setProperty("boot", record.bootId)
            setProperty("count", record.nodes.size.toString())
            record.nodes.forEachIndexed { index, node ->
                setProperty("id.$index", node.id)
                setProperty("original.$index", node.original)
                setProperty("applied.$index", node.applied)
                setProperty("mode.$index", node.mode.toString())
            }
        }
        val temp = File(directory, TEMP_NAME)
        // The temp file is synced before the move, so the data file is only ever replaced by
        // complete content.
        temp.outputStream().use { stream ->
            values.store(stream, "ClusterTune governor ownership")
            stream.fd.sync()
        }
        Files.move(
            temp.toPath(),
            File(directory, DATA_NAME).toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * The lock is released before its channel is closed.
     */
    override fun close() {
        lock.release()
        file.close()
    }

    /**
     * Turns a missing key into an IllegalArgumentException, as the other checks do.
     */
    private fun <T> T?.requireNotNull(): T {
        return requireNotNull(this)
    }

    private companion object {
        const val VERSION = "1"
        const val DATA_NAME = "governors.properties"
        const val TEMP_NAME = "governors.tmp"
        const val LOCK_NAME = "lock"
        const val MAX_BYTES = 32L * 1024L
        // Exclusive upper bound for the stored governor count
        const val MAX_COUNT = 66
    }
}
