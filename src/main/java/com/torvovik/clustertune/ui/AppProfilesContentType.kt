package com.torvovik.clustertune.ui

internal class AppProfilesContentType(
    private val items: List<AppListItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an out-of-range index. Every item reports null.
        items[index]
        return null
    }
}
