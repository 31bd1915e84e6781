package com.torvovik.clustertune.root

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Chooses the execution method: the configured one, or with none configured the first that probes
 * available. A method that answered is kept until the configuration changes; one that did not is
 * probed again next time.
 */
class PrivilegedExecutionResolver(
    private val methods: List<PrivilegedExecutionMethod> = listOf(RootShellExecutionMethod(), PServerExecutionMethod()),
) {
    /**
     * methodId is the configured or chosen method, method is set once it probed available, and
     * error says why none is.
     */
    data class SelectionSnapshot(
        val methodId: String?,
        val method: PrivilegedExecutionMethod?,
        val error: String?,
    )

    private var configured: String? = null
    private var selection: SelectionSnapshot? = null

    @Synchronized
    fun setConfiguredMethodId(methodId: String?) {
        if (methodId == configured) return
        configured = methodId
        selection = null
    }

    @Synchronized
    fun snapshot(): SelectionSnapshot {
        selection?.let { return it }
        val candidates = (registered + methods).filter { configured == null || it.id == configured }
        var error = if (candidates.isEmpty()) "Unknown execution method $configured" else null
        for (method in candidates) {
            val probe = method.probe()
            if (probe.available) return SelectionSnapshot(method.id, method, null).also { selection = it }
            error = probe.message ?: "${method.id} is unavailable"
        }
        return SelectionSnapshot(configured, null, error)
    }

    companion object {
        private val registered = CopyOnWriteArrayList<PrivilegedExecutionMethod>()

        /** Adds a method ahead of the built-in ones; only the device stand-in registers one. */
        fun register(method: PrivilegedExecutionMethod) {
            registered.removeAll { it.id == method.id }
            registered.add(method)
        }
    }
}
