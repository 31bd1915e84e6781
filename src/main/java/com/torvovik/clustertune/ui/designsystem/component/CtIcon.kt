/*
 * Renders icons in two ways under the one name CtIcon: as a symbol string drawn as text in the
 * rounded symbols font, or as an ImageVector through Material's Icon. Both take an optional
 * content description and default their color to the surrounding LocalContentColor.
 */
package com.torvovik.clustertune.ui.designsystem.component

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvovik.clustertune.R

// Material Symbols Rounded icon font at weight 200; symbols are drawn as text.
private val MaterialSymbolsRounded = FontFamily(
    Font(
        resId = R.font.material_symbols_rounded_200,
        weight = FontWeight.W200
    )
)

/**
 * Font size and line height both equal size in sp, and font padding is off, so the glyph's box
 * stays about one size tall; 24.dp gives 24.sp text, which still scales with the user's font
 * scale.
 */
@Composable
fun CtIcon(
    symbol: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    size: Dp = 24.dp
) {
    Text(
        text = symbol,
        modifier = modifier.clearAndSetSemantics {
            // Semantics are replaced, so screen readers never read the raw symbol string; with a
            // null description the glyph gets no spoken label.
            if (contentDescription != null) this.contentDescription = contentDescription
        },
        color = color,
        fontSize = size.value.sp,
        fontWeight = FontWeight.W200,
        fontFamily = MaterialSymbolsRounded,
        textAlign = TextAlign.Center,
        lineHeight = size.value.sp,
        style = TextStyle(
            platformStyle = PlatformTextStyle(
                includeFontPadding = false
            )
        ),
    )
}

@Composable
fun CtIcon(
    vector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    // Unlike the glyph variant, the size here comes from the modifier or from Icon's own default.
    Icon(
        imageVector = vector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}
