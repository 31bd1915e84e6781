/*
 * Renders one clickable profile chip whose fill, border, text weight and spinner follow three
 * separate flags. It also shortens a profile name by removing a trailing underclock marker. The
 * chip is a Surface holding a single row whose sizes come from the compact flag; the name helper
 * is a pure string function.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One profile chip: filled when [active] (its values are in effect), outlined in the accent when
 * [selected] (last picked), with a spinner while [applying].
 */
@Composable
fun ProfileSelectorChip(
    text: String,
    active: Boolean,
    selected: Boolean,
    applying: Boolean,
    onClick: () -> Unit,
    compact: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    // The accessibility selected state follows active, not selected, so tests and screen readers
    // see the chip whose values are in effect. The test tag is built from the text, so two chips
    // with the same text share a tag.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .testTag(TunerScreenTestTags.profileChip(text))
            .semantics { this.selected = active },
        shape = RoundedCornerShape(if (compact) 12.dp else 16.dp),
        color = if (active) scheme.primaryContainer else Color.Transparent,
        contentColor = if (active) scheme.onPrimaryContainer else scheme.onSurface,
        border = BorderStroke(1.dp, if (selected || active) scheme.primary else scheme.outlineVariant),
    ) {
        // The minimum height keeps the tap target at 36 or 44 dp even when the label is short.
        Row(
            Modifier
                .heightIn(min = if (compact) 36.dp else 44.dp)
                .padding(horizontal = if (compact) 12.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner sits before the label; the 8 dp spacing appears only while both children
            // are present.
            if (applying) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(
                text,
                style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The name as the tuner shows it; [stripUnderclockSuffix] drops a trailing "underclock" where room is short. */
fun displayNameForTuner(name: String, stripUnderclockSuffix: Boolean): String =
    if (stripUnderclockSuffix) {
        // The pattern removes any run of spaces, open parentheses or hyphens, then "underclock" in
        // any case, an optional closing parenthesis and trailing spaces. So "Battery (Underclock)"
        // becomes "Battery" and "Eco-underclock" becomes "Eco". When nothing would remain, as for
        // "Underclock" alone, ifBlank keeps the full name.
        name.replace(Regex("""[\s(\-]*underclock\)?\s*$""", RegexOption.IGNORE_CASE), "").ifBlank { name }
    } else {
        name
    }
