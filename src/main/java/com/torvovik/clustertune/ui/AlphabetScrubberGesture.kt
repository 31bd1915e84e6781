/*
 * Turns touch on a vertical label rail into section picks for the app list. AlphabetScrubber lays
 * out one equally weighted label per section and starts scrubAlphabet for each gesture. Each
 * position of the tracked pointer is mapped to a section by sectionAt, moved to the nearest
 * enabled section by selectNearestEnabled, and then passed to the callback. The callback fires on
 * the press and again on each later event of that pointer, so it can repeat the same section many
 * times.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.scrubAlphabet(
    sections: List<AppListSection>,
    enabledSectionKeys: Set<String>,
    onSectionSelected: (AppListSection) -> Unit
) {
    val down = awaitFirstDown()
    // size is the area of the pointer handler, so y is measured against the rail as it is laid
    // out.
    val section = sectionAt(sections, down.position.y, size.height)
    val target = selectNearestEnabled(sections, enabledSectionKeys, section)
    if (target != null) onSectionSelected(target)
    down.consume()
    // Follow the same pointer until it is lifted or disappears.
    do {
        val event = awaitPointerEvent()
        // Only the first pointer is followed, and the gesture ends as soon as its id is no longer
        // reported.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val changeSection = sectionAt(sections, change.position.y, size.height)
        val changeTarget = selectNearestEnabled(sections, enabledSectionKeys, changeSection)
        if (changeTarget != null) onSectionSelected(changeTarget)
        change.consume()
    } while (true)
}

/** The section under [y] on a rail [height] px tall split evenly among [sections]; null when there is none. */
internal fun sectionAt(sections: List<AppListSection>, y: Float, height: Int): AppListSection? {
    if (sections.isEmpty() || height <= 0) return null
    // Example: with 5 sections, a height of 500 and y of 230, the value is 2.3, giving index 2. A
    // y of 600 gives 6, which is clamped to 4, and negative values clamp to 0.
    return sections[(y / height * sections.size).toInt().coerceIn(0, sections.lastIndex)]
}

/** [section] when it is enabled, else the enabled section nearest to it on the rail (the earlier on a tie). */
internal fun selectNearestEnabled(
    sections: List<AppListSection>,
    enabledSectionKeys: Set<String>,
    section: AppListSection?,
): AppListSection? {
    // A null or unlisted section gives -1, so the function returns null. With enabled indices 1
    // and 5 and index 3, both are 2 away, and minByOrNull keeps the first one, 1. If no key is
    // enabled, the result is null.
    val index = sections.indexOf(section).takeIf { it >= 0 } ?: return null
    return sections.withIndex()
        .filter { it.value.key in enabledSectionKeys }
        .minByOrNull { abs(it.index - index) }
        ?.value
}

/** The rail of section labels beside the app list; touching or dragging on it picks a section. */
@Composable
internal fun AlphabetScrubber(
    sections: List<AppListSection>,
    enabledSectionKeys: Set<String>,
    onSectionSelected: (AppListSection) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxHeight()
            .width(24.dp)
            .padding(vertical = 8.dp)
            .pointerInput(sections, enabledSectionKeys, onSectionSelected) {
                // The keys restart the handler when the sections, enabled keys or callback change,
                // so no gesture reads stale values.
                awaitEachGesture { scrubAlphabet(sections, enabledSectionKeys, onSectionSelected) }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        sections.forEach { section ->
            Text(
                section.railLabel,
                modifier = Modifier.weight(1f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                color = if (section.key in enabledSectionKeys) {
                    MaterialTheme.colorScheme.primary
                } else {
                    // Dimmed labels can still be touched, and a touch on one picks the nearest
                    // enabled section instead.
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                },
            )
        }
    }
}
