/*
 * Lays out a modal as a full-width vertical stack with an optional header (title above subtitle),
 * a scrollable body, and an optional action row. Outline-coloured dividers separate the sections
 * that are present, and the same contentPadding is applied to each section.
 */
package com.torvovik.clustertune.ui.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 弹窗骨架：可选的标题区、可滚动的 Body（已在 Column 中，间距 12dp），
 * 以及可选的底部操作区（actions 优先，否则用 defaultActions）。
 */
@Composable
fun CtModalScaffold(
    modifier: Modifier = Modifier,
    subtitle: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    actions: @Composable (RowScope.() -> Unit)? = null,
    defaultActions: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The header and its divider appear when either title or subtitle is given; when both are
        // null, the body starts at the top.
        if (title != null || subtitle != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                title?.invoke()
                subtitle?.invoke()
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
        // weight(1f, false) lets the body shrink to keep the action row visible inside a
        // bounded-height parent without stretching to fill spare space, and scrolling takes the
        // overflow. Because padding follows verticalScroll, it sits inside the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f, false)
                .verticalScroll(rememberScrollState())
                .padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
        // A non-null actions replaces defaultActions entirely; the two are never combined.
        val actionsSlot = actions ?: defaultActions
        if (actionsSlot != null) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Actions are packed to the end edge and aligned to the top of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(contentPadding),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                actionsSlot()
            }
        }
    }
}
