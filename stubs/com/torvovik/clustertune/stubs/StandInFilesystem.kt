// Stands in for the kernel's refusals: the host's own FileHostFilesystem over the device folder,
// with writes to chosen nodes failing as a rejected sysfs write would.
package com.torvovik.clustertune.stubs

import com.torvovik.clustertune.root.host.FileHostFilesystem
import com.torvovik.clustertune.root.host.HostFilesystem
import com.torvovik.clustertune.root.host.HostMutation
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

class StandInFilesystem(root: File) : HostFilesystem {
    private val files = FileHostFilesystem(root)
    private var failure: String? = null

    /** Device paths whose writes fail. */
    val failingPaths = CopyOnWriteArraySet<String>()

    override fun read(path: String) = files.read(path)

    override fun mode(path: String) = files.mode(path)

    override fun list(path: String) = files.list(path)

    @Synchronized
    override fun mutate(mutations: List<HostMutation>): Boolean {
        val refused = mutations.firstNotNullOfOrNull { mutation ->
            when (mutation) {
                is HostMutation.Write -> mutation.path
                is HostMutation.WriteName -> mutation.path
                is HostMutation.WritePreferred -> mutation.path
                is HostMutation.WriteCandidatesNoReadback -> mutation.path
                is HostMutation.Chmod -> null
            }?.takeIf { it in failingPaths }
        }
        if (refused == null) return files.mutate(mutations).also { failure = null }
        failure = "write error on $refused: Invalid argument"
        return false
    }

    @Synchronized
    override fun lastMutationError() = failure ?: files.lastMutationError()
}
