package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.PerformanceProfile

internal class ProfileChipsContentType(
    private val items: List<PerformanceProfile?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Indexing throws for an out-of-range p1. Every chip reports null.
        items[p1]
        return null
    }
}
