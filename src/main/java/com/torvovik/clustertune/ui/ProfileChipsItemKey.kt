/*
 * Builds a profile chip's key by calling the key function with the index and the profile at that
 * index.
 */
package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.PerformanceProfile

internal class ProfileChipsItemKey(
    private val key: (Int, PerformanceProfile?) -> Any,
    private val items: List<PerformanceProfile?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(
        index,
        items[index],
    )
}
