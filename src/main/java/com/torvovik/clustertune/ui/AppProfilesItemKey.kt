package com.torvovik.clustertune.ui

internal class AppProfilesItemKey(
    private val key: (Int, AppListItem) -> Any,
    private val items: List<AppListItem>,
) : Function1<Int, Any> {
    /**
     * Passes the index and its item together; index must be in range.
     */
    override fun invoke(index: Int): Any = key(
        index,
        items[index],
    )
}
