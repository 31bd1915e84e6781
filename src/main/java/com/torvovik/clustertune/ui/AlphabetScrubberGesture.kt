package com.torvovik.clustertune.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.scrubAlphabet(
    sections: List<AppListSection>,
    enabledSectionKeys: Set<String>,
    onSectionSelected: (AppListSection) -> Unit
) {
    // Only the first pointer is tracked. Later pointers never change the selection.
    val down = awaitFirstDown()
    val section = sectionAt(sections, down.position.y, size.height)
    // A null target selects nothing, but the down is still consumed.
    val target = selectNearestEnabled(sections, enabledSectionKeys, section)
    if (target != null) onSectionSelected(target)
    down.consume()
    // Follow the same pointer until it is lifted or disappears.
    do {
        val event = awaitPointerEvent()
        // Ends the drag if the tracked pointer is missing from this event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val changeSection = sectionAt(sections, change.position.y, size.height)
        val changeTarget = selectNearestEnabled(sections, enabledSectionKeys, changeSection)
        if (changeTarget != null) onSectionSelected(changeTarget)
        change.consume()
    } while (true)
}
