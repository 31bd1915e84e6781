/*
 * Jumps the app list to the item at index without animating.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollAppProfileItem(listState: LazyListState, index: Int) {
    listState.scrollToItem(index = index)
}
