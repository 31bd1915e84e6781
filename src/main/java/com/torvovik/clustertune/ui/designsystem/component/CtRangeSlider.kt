/*
 * Wraps the Material3 RangeSlider with custom-drawn thumbs and track, passing value, range, steps,
 * enabled state and the change callback straight through. Both thumbs and the active segment share
 * one color, chosen once per composition from the dimmed flag. Each thumb carries its own test tag
 * and content description, so tests and accessibility services can target the minimum and maximum
 * handles separately. The track lambda reads the slider state's active range and maps it onto
 * pixel positions relative to valueRange.
 */
package com.torvovik.clustertune.ui.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CtRangeSlider(
    value: ClosedFloatingPointRange<Float>,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    minimumLabel: String,
    maximumLabel: String,
    modifier: Modifier = Modifier,
    minimumTag: String = "range_minimum",
    maximumTag: String = "range_maximum",
    dimmed: Boolean = false,
    enabled: Boolean = true,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Dimmed swaps the primary accent for a translucent onSurfaceVariant, so the control reads as
    // de-emphasised while still accepting input unless enabled is false.
    val activeColor = if (dimmed) colorScheme.onSurfaceVariant.copy(alpha = 0.58f) else colorScheme.primary

    RangeSlider(
        value = value,
        onValueChange = onValueChange,
        valueRange = valueRange,
        steps = steps,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        startThumb = {
            Canvas(
                modifier = Modifier
                    .size(14.dp)
                    .testTag(minimumTag)
                    .semantics { contentDescription = minimumLabel },
            ) {
                drawCircle(color = activeColor)
            }
        },
        endThumb = {
            Canvas(
                modifier = Modifier
                    .size(14.dp)
                    .testTag(maximumTag)
                    .semantics { contentDescription = maximumLabel },
            ) {
                drawCircle(color = activeColor)
            }
        },
        track = { state ->
            Canvas(modifier = Modifier.fillMaxWidth().height(24.dp)) {
                // Clamped to at least 1 so an empty range never divides by zero.
                val span = (valueRange.endInclusive - valueRange.start).coerceAtLeast(1f)
                // Converts a value to a fraction of the width, for example range 0..100, active
                // 20..60 and a 300px canvas give a start of 60px and an end of 180px.
                val activeStart = (((state.activeRangeStart - valueRange.start) / span).coerceIn(0f, 1f)) * size.width
                val activeEnd = (((state.activeRangeEnd - valueRange.start) / span).coerceIn(0f, 1f)) * size.width
                val trackHeight = 4.dp.toPx()
                val topY = center.y - trackHeight / 2f
                // The full-width inactive bar is drawn first so the active segment painted next
                // sits on top of it.
                drawRoundRect(
                    color = colorScheme.outlineVariant.copy(alpha = 0.34f),
                    topLeft = Offset(0f, topY),
                    size = Size(size.width, trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
                )
                drawRoundRect(
                    color = activeColor,
                    topLeft = Offset(activeStart, topY),
                    size = Size((activeEnd - activeStart).coerceAtLeast(0f), trackHeight),
                    cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
                )
                if (steps > 0) {
                    // Tick marks at every step boundary, both ends included.
                    val intervals = steps + 1
                    // With steps 3 there are 4 intervals, giving 5 dots at 0, w/4, w/2, 3w/4 and
                    // w.
                    repeat(intervals + 1) { index ->
                        drawCircle(
                            color = colorScheme.onSurfaceVariant.copy(alpha = 0.14f),
                            radius = 1.4.dp.toPx(),
                            center = Offset(size.width * index / intervals, center.y),
                        )
                    }
                }
            }
        },
    )
}
