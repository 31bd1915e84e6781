package com.torvovik.clustertune.ui

internal class AppProfilesItemKey(
    private val key: (Int, AppListItem) -> Any,
    private val items: List<AppListItem>,
) : Function1<Int, Any> {
    /**
     * Passes the index and its item together; p1 must be in range.
     */
    override fun invoke(p1: Int): Any = key(
        p1,
        items[p1],
    )
}
