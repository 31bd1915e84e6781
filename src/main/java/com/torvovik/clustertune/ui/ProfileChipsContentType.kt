package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.PerformanceProfile

internal class ProfileChipsContentType(
    private val items: List<PerformanceProfile?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an out-of-range index. Every chip reports null.
        items[index]
        return null
    }
}
