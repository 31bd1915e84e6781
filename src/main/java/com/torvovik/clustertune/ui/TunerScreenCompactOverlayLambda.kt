package com.torvovik.clustertune.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TunerState

/** Content lambda of the compact overlay screen, holding the state it captures. */
internal class TunerScreenCompactOverlayLambda(
    private val scheme: ColorScheme,
    private val mode: CompactOverlayMode,
    private val enabled: Boolean,
    private val title: String,
    private val subtitle: String,
    private val icon: Drawable?,
    private val selected: Boolean,
    private val visible: Boolean,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val content: @Composable LazyItemScope.(Int) -> Unit,
    private val showDivider: Boolean,
    private val onSelect: (CompactOverlayMode) -> Unit,
    private val label: String,
    private val description: String,
    private val pendingProfile: MutableState<PerformanceProfile?>,
    private val tunerState: TunerState,
    private val onAction: (AppListAction, List<String>) -> Unit,
    private val locked: Boolean,
    private val count: Int,
    private val assignment: AppProfileAssignment,
    private val scrolledProfileIndex: MutableIntState,
) {
    /**
     * Forwards every captured value unchanged, so each call redraws from the state held at
     * construction. The MutableState fields stay live, so edits made through them show on the
     * next recomposition without building a new instance.
     */
    @Composable
    operator fun invoke() = CompactOverlayScreenContent(
        scheme = scheme,
        mode = mode,
        enabled = enabled,
        title = title,
        subtitle = subtitle,
        icon = icon,
        selected = selected,
        visible = visible,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        content = content,
        showDivider = showDivider,
        onSelect = onSelect,
        label = label,
        description = description,
        pendingProfile = pendingProfile,
        tunerState = tunerState,
        onAction = onAction,
        locked = locked,
        count = count,
        assignment = assignment,
        scrolledProfileIndex = scrolledProfileIndex,
    )
}
