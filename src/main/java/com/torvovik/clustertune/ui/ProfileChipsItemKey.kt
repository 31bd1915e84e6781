package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.PerformanceProfile

internal class ProfileChipsItemKey(
    private val key: (Int, PerformanceProfile?) -> Any,
    private val items: List<PerformanceProfile?>,
) : Function1<Int, Any> {
    /**
     * Passes the index and its item, which may be null, to key.
     */
    override fun invoke(p1: Int): Any = key(
        p1,
        items[p1],
    )
}
