package com.torvovik.clustertune.logging

import java.util.LinkedHashMap

/**
 * Remembers the last failure message per key so that repeated identical failures are reported once.
 * The oldest keys are evicted once more than [capacity] keys are tracked.
 */
internal class HistoryFailureGate(
    private val capacity: Int = 32,
) {
    private val failures = LinkedHashMap<String, String>()
    init {
        require(capacity > 0)
    }

    @Synchronized
    fun accept(key: String, message: String): Boolean {
        if (failures[key] == message) return false
        // Removing first moves the key to the end of insertion order, so eviction drops the key
        // whose message changed longest ago.
        failures.remove(key)
        failures[key] = message
        while (failures.size > capacity) failures.remove(failures.keys.first())
        return true
    }

    @Synchronized
    fun recovered(key: String) {
        failures.remove(key)
    }
}
