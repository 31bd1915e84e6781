package com.torvovik.clustertune.ui

internal class AppProfilesContentType(
    private val items: List<AppListItem>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // Indexing throws for an out-of-range p1. Every item reports null.
        items[p1]
        return null
    }
}
