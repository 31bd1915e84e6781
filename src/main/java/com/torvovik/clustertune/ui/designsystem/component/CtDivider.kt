/*
 * Draws a horizontal rule through Material 3's HorizontalDivider, with defaults taken from the
 * theme.
 */
package com.torvovik.clustertune.ui.designsystem.component

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The default color is the theme's outlineVariant at 32% opacity, so the line follows the active
 * color scheme.
 */
@Composable
fun CtDivider(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.32f),
    thickness: Dp = 1.dp
) {
    HorizontalDivider(
        modifier = modifier,
        thickness = thickness,
        color = color
    )
}
