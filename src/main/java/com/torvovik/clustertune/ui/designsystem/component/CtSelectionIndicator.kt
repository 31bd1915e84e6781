/*
 * Draws a round selection marker inside a box sized to the touch target, with the visible circle
 * drawn smaller and centred. While loading it shows a progress spinner in place of the circle.
 * Otherwise it shows an outlined circle, which becomes filled with a check mark when selected.
 * Passing onClick makes the whole touch-target box selectable with a radio-button role.
 */
package com.torvovik.clustertune.ui.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CtSelectionIndicator(
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    size: Dp = 26.dp,
    loading: Boolean = false,
    touchTargetSize: Dp = 48.dp,
    contentDescription: String? = null
) {
    // The touch-target size comes first in the chain, so it sets the constraints that any size in
    // the caller's modifier must fit within.
    val interactiveModifier = if (onClick != null) {
        Modifier
            .size(touchTargetSize)
            .then(modifier)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            )
    } else {
        // Without onClick, no click or selection semantics are added, so the indicator only
        // displays state.
        Modifier.size(touchTargetSize).then(modifier)
    }

    // The content description is attached only when it is non-null. A null value adds an empty
    // Modifier and leaves semantics as they are.
    Box(
        modifier = interactiveModifier.then(
            contentDescription?.let { Modifier.semantics { this.contentDescription = it } }
                ?: Modifier
        ),
        contentAlignment = Alignment.Center
    ) {
        // Loading takes priority over the circle, so the selected state is not visible while the
        // spinner runs.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(size),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.5.dp,
                trackColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
            )
        } else {
            // When unselected, the fill is transparent and the border uses the outline color. When
            // selected, both the fill and the border use primary, so the ring merges into the
            // filled disc.
            Surface(
                modifier = Modifier.size(size),
                shape = CircleShape,
                color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    Color.Transparent
                },
                contentColor = MaterialTheme.colorScheme.onPrimary,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(
                    width = 2.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    }
                )
            ) {
                // The check is scaled to 65% of the circle, so the default 26dp gives about
                // 16.9dp, leaving a margin inside the 2dp border.
                if (selected) {
                    CtIcon(
                        vector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.wrapContentSize().size(size * 0.65f)
                    )
                }
            }
        }
    }
}
