package com.torvovik.clustertune.ui

import android.graphics.drawable.Drawable
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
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
    private val expanded: MutableState<Boolean>,
    private val content: Function4<*, *, *, *, *>,
    private val showDivider: Boolean,
    private val onSelect: (CompactOverlayMode) -> Unit,
    private val items: List<TunerState.AppSetting>,
    private val selection: MutableState<Set<String>>,
    private val label: String,
    private val description: String,
    private val pendingSection: MutableState<AppListSection>,
    private val pendingProfile: MutableState<PerformanceProfile?>,
    private val showMenu: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val tunerState: TunerState,
    private val onAction: (AppListAction, List<String>) -> Unit,
    private val locked: Boolean,
    private val index: Int,
    private val count: Int,
    private val assignment: AppProfileAssignment,
    private val scrolledProfileIndex: MutableIntState,
    private val header: Function4<*, *, *, *, *>,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards every captured value unchanged, so each call redraws from the state held at
     * construction. p1 becomes the composer and p2 the changed flags. The MutableState fields stay
     * live, so edits made through them show on the next recomposition without building a new
     * instance.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) = CompactOverlayScreenContent(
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
        expanded = expanded,
        content = content,
        showDivider = showDivider,
        onSelect = onSelect,
        items = items,
        selection = selection,
        label = label,
        description = description,
        pendingSection = pendingSection,
        pendingProfile = pendingProfile,
        showMenu = showMenu,
        query = query,
        tunerState = tunerState,
        onAction = onAction,
        locked = locked,
        index = index,
        count = count,
        assignment = assignment,
        scrolledProfileIndex = scrolledProfileIndex,
        header = header,
        composer = p1,
        changed = p2,
    )
}
