/*
 * Turns rightward drags on an edge handle into opening the profile picker; drag amounts build up
 * in shared state that resets on start, end and cancel.
 */
package com.torvovik.clustertune.overlay

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.edgeHandleDragGesture(
    dragDistance: MutableFloatState,
    swipeThresholdPx: Float,
    service: OverlayHostService
) {
    detectHorizontalDragGestures(
        onDragStart = { dragDistance.floatValue = 0f },
        onHorizontalDrag = { change, dragAmount ->
            // Only drags away from the edge count toward the threshold
            if (dragAmount > 0f) {
                // Leftward moves never subtract: +40 then -30 leaves 40.
                dragDistance.floatValue += dragAmount
                change.consume()
            }
        },
        onDragEnd = {
            if (dragDistance.floatValue >= swipeThresholdPx) {
                service.openProfilePickerForForegroundApp()
            }
            dragDistance.floatValue = 0f
        },
        onDragCancel = { dragDistance.floatValue = 0f }
    )
}
