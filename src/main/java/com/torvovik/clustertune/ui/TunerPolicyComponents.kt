/*
 * Compose cards for tuning the maximum frequency of CPU clusters and the GPU, where a slider moves
 * across indexes into a sorted list of allowed frequencies rather than across raw frequencies.
 * TunerPolicyCard and TunerGpuPolicyCard each build that list, turn the current value into an
 * index, and pass TunerFrequencyCard callbacks that turn a chosen index back into a frequency.
 * TunerFrequencyCard lays out the title, a range slider or the custom TunerFrequencySlider, the
 * value labels and an optional GovernorPicker. The formatting functions at the end turn kHz or Hz
 * values into labels, with "Stock" marking the selectable maximum.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torvovik.clustertune.model.CpuPolicyInfo
import com.torvovik.clustertune.model.GpuPolicyInfo
import com.torvovik.clustertune.ui.designsystem.component.CtRangeSlider
import com.torvovik.clustertune.ui.designsystem.component.CtRowSurface
import kotlin.math.roundToInt

/**
 * Shows a CPU policy as a slider over its frequencies. When onStockRangeChanged is given, raw
 * index 0 means "stock minimum" and every frequency index is shifted up by one. Results are
 * reported as frequencies, never as indexes.
 */
@Composable
fun TunerPolicyCard(
    policy: CpuPolicyInfo,
    value: Int,
    onValueChanged: (Int) -> Unit,
    boostEnabled: Boolean = false,
    percentEnabled: Boolean = false,
    boostDisplayValue: Int = value,
    stockMinimum: Int? = null,
    onStockRangeChanged: ((Int?, Int) -> Unit)? = null,
    selectedGovernor: String? = null,
    onGovernorSelected: ((String?) -> Unit)? = null
) {
    // Keeps frequencies in 1..selectableMaxFreq, then removes duplicates and sorts them, so each
    // index is one step. If nothing is left, the selectable maximum alone is used. For example,
    // [300000, 1800000, 2400000] with maximum 1800000 gives [300000, 1800000].
    val policyFrequencies = policy.supportedFrequencies.filter { it in 1..policy.selectableMaxFreq }
        .distinct()
        .sorted()
        .ifEmpty { listOf(policy.selectableMaxFreq) }
    val rangeEnabled = onStockRangeChanged != null
    // Minimum candidates join the slider positions only in range mode, so a minimum can sit on a
    // frequency the policy list lacks.
    val distinctFrequencies = if (rangeEnabled) {
        (policyFrequencies + policy.minimumCandidates)
            .filter { it in 1..policy.selectableMaxFreq }
            .distinct()
            .sorted()
    } else {
        policyFrequencies
    }
    // With a range slider, raw index 0 stands for the stock minimum.
    val offset = if (rangeEnabled) 1 else 0
    // A boosted value above the selectable maximum would have no slider position, so it is capped
    // first.
    val valueMax = clampToWritableMax(policy, value)
    // A value not in the list falls to the last index. For example, [300000, 1800000] with value
    // 1200000 gives index 1, or 2 once the range offset is added.
    val currentIndex = (distinctFrequencies.indexOf(valueMax)
        .takeIf { it >= 0 }
        ?: distinctFrequencies.lastIndex) + offset
    // Uses the display value without "Stock", so the live reading shows a number, with " boost"
    // added when it is above the selectable maximum.
    val currentFrequency = formatFrequency(boostDisplayValue, isBoosted(policy, boostDisplayValue), policy, percentEnabled, false)
    val stockFrequency = if (rangeEnabled) {
        stockMinimum?.let { formatFrequency(it, false, policy, percentEnabled, false) } ?: "Stock"
    } else {
        null
    }
    // Unlike the labels above, this one keeps stockAtMax, so a maximum at the top reads "Stock".
    val maxFrequency = formatFrequency(valueMax, false, policy, percentEnabled)
    // With three frequencies in range mode, raw positions run 0..3.
    val rawMax = distinctFrequencies.lastIndex + offset
    // An unknown stock minimum is forced up to the first frequency index. The result is capped at
    // currentIndex so the range start never passes its end. A null minimum maps to position 0.
    val stockMinimumIndex = if (rangeEnabled) {
        stockMinimum
            ?.let { distinctFrequencies.indexOf(it).coerceAtLeast(0) + offset }
            ?.coerceAtMost(currentIndex)
            ?: 0
    } else {
        null
    }
    // boostEnabled only reaches the card's rangeEnabled, which sets the minimum touch-target size;
    // minimumVisible follows whether a stock minimum is known.
    TunerFrequencyCard(
        title = "Cluster ${policy.id}",
        currentFrequency = currentFrequency,
        maxFrequency = maxFrequency,
        rawValue = currentIndex,
        rawMax = rawMax,
        onRawValueChanged = remember(distinctFrequencies, onValueChanged) {
            // The single slider is shown only when there is no stock range, so the offset is 0
            // here and the raw value indexes the list directly.
            fun(rawValue: Int) {
                onValueChanged(distinctFrequencies[rawValue])
            }
        },
        rangeEnabled = boostEnabled,
        stockMinimumRawValue = stockMinimumIndex,
        stockFrequency = stockFrequency,
        onRangeChanged = remember(distinctFrequencies, offset, policyFrequencies, onStockRangeChanged) {
            // Position 0 reports a null minimum. The maximum is moved up to the first policy
            // frequency at or above the chosen one, so a minimum-only candidate is never reported
            // as a maximum. For example, policy [300000, 1800000] with candidate 600000 makes the
            // merged list [300000, 600000, 1800000]; raw position 2 selects 600000, which is
            // reported as 1800000.
            fun(rawMin: Int, rawMax: Int) {
                val stockMinimum = if (rawMin == 0) {
                    null
                } else {
                    distinctFrequencies[rawMin - offset]
                }
                val maximum = distinctFrequencies[(rawMax - offset).coerceAtLeast(0)]
                val maxFrequency = policyFrequencies.firstOrNull { it >= maximum }
                    ?: policyFrequencies.last()
                onStockRangeChanged?.invoke(stockMinimum, maxFrequency)
            }
        },
        minimumVisible = stockMinimum != null,
        minimumLabel = "Cluster ${policy.id} minimum",
        maximumLabel = "Cluster ${policy.id} maximum",
        valueLabel = policy.id.toString(),
        governorSection = if (policy.availableGovernors.isNotEmpty() && onGovernorSelected != null) {
            {
                // Shown only when the policy lists governors and a selection callback was given.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    GovernorPicker(selectedGovernor, policy.availableGovernors, onGovernorSelected, "Cluster ${policy.id} governor")
                }
            }
        } else {
            null
        }
    )
}

/**
 * Shared card layout for CPU and GPU policies, working only with raw slider indexes and ready-made
 * labels. The range slider is used exactly when stockMinimumRawValue is non-null.
 */
@Composable
private fun TunerFrequencyCard(
    title: String,
    currentFrequency: String,
    maxFrequency: String,
    rawValue: Int,
    rawMax: Int,
    onRawValueChanged: (Int) -> Unit,
    rangeEnabled: Boolean,
    stockMinimumRawValue: Int? = null,
    stockFrequency: String? = null,
    onRangeChanged: (Int, Int) -> Unit = { _, _ -> },
    minimumVisible: Boolean = false,
    minimumLabel: String = "Minimum",
    maximumLabel: String = "Maximum",
    valueLabel: String = "frequency",
    governorSection: (@Composable () -> Unit)? = null
) {
    val scheme = MaterialTheme.colorScheme
    // The maximum labels are greyed when the slider sits at its top, meaning stock, unless a
    // minimum is shown.
    val atMax = rawValue >= rawMax && !minimumVisible
    val maxValueColor = if (atMax) {
        scheme.onSurfaceVariant.copy(alpha = 0.58f)
    } else {
        scheme.primary
    }
    CtRowSurface(
        minHeight = 62.dp,
        shape = RoundedCornerShape(20.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        // With rangeEnabled, the 48dp minimum interactive size is removed for the content, which
        // lets the controls lay out tighter.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides if (rangeEnabled) Dp.Unspecified else 48.dp
        ) {
            BoxWithConstraints(Modifier.weight(1f)) {
                // Width breakpoints: below 340dp the layout is stacked, below 420dp it is compact.
                // For example, 380dp gives 5dp spacing, an 84dp title and 66dp details, or 112dp
                // details in range mode, where two "min:"/"max:" labels need room.
                val stacked = maxWidth < 340.dp
                val compact = maxWidth < 420.dp
                val horizontalPadding = if (stacked) 4.dp else if (compact) 5.dp else 6.dp
                val titleWidth = if (stacked) 72.dp else if (compact) 84.dp else 96.dp
                val detailsWidth = if (stockMinimumRawValue != null) 112.dp else if (stacked) 58.dp else if (compact) 66.dp else 76.dp
                // The slider moves under the header row only when the layout is narrow and a range
                // slider is needed.
                val stackedSlider = stacked && stockMinimumRawValue != null

                // Range slider when a stock minimum is set, single-value slider otherwise.
                val sliderContent: @Composable (Modifier) -> Unit = { sliderModifier ->
                    if (stockMinimumRawValue != null) {
                        // Range ends are rounded back to whole indexes within 0..rawMax. The value
                        // range keeps at least 1 so that rawMax 0 does not give an empty span.
                        CtRangeSlider(
                            stockMinimumRawValue.toFloat()..rawValue.toFloat(),
                            { range ->
                                onRangeChanged(
                                    range.start.roundToInt().coerceIn(0, rawMax),
                                    range.endInclusive.roundToInt().coerceIn(0, rawMax)
                                )
                            },
                            0f..rawMax.coerceAtLeast(1).toFloat(),
                            (rawMax - 1).coerceAtLeast(0),
                            minimumLabel,
                            maximumLabel,
                            sliderModifier.testTag("frequency_range_$valueLabel"),
                            "frequency_min_$valueLabel",
                            "frequency_max_$valueLabel",
                            atMax && !minimumVisible,
                            rawMax > 0
                        )
                    } else {
                        TunerFrequencySlider(
                            rawValue = rawValue,
                            rawMax = rawMax,
                            onRawValueChanged = onRawValueChanged,
                            modifier = sliderModifier
                        )
                    }
                }

                Column(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 62.dp)
                            .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(horizontalPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When the slider is moved below, the title column takes the free width
                        // instead of a fixed one.
                        Column(
                            if (stackedSlider) Modifier.weight(1f) else Modifier.width(titleWidth),
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Text(
                                title,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = scheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                "Now $currentFrequency",
                                style = MaterialTheme.typography.bodySmall,
                                color = scheme.onSurfaceVariant.copy(alpha = 0.84f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        if (!stackedSlider) {
                            sliderContent(Modifier.weight(1f))
                        }
                        Column(
                            Modifier.width(detailsWidth),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.End
                        ) {
                            // The "min:" line and the "max:" prefix appear only when a stock label
                            // exists, which is in CPU range mode.
                            stockFrequency?.let {
                                Text(
                                    "min: $it",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("frequency_min_value_$valueLabel"),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = maxValueColor,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    textAlign = TextAlign.End,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Text(
                                text = if (stockFrequency != null) "max: $maxFrequency" else maxFrequency,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("frequency_max_value_$valueLabel"),
                                style = MaterialTheme.typography.bodyMedium,
                                color = maxValueColor,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    if (stackedSlider) {
                        sliderContent(Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp))
                    }
                    // The governor row sits below everything else, across the full card width.
                    governorSection?.invoke()
                }
            }
        }
    }
}

/**
 * Custom single-value slider drawn on a Canvas, with integer positions 0..rawMax. It reports
 * positions from touch and accessibility input, and draws the track, step markers and thumb from
 * rawValue.
 */
@Composable
private fun TunerFrequencySlider(
    rawValue: Int,
    rawMax: Int,
    onRawValueChanged: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val scheme = MaterialTheme.colorScheme
    // At the top position the active track and thumb are greyed in the same way as the card's
    // maximum label.
    val activeColor = if (rawValue >= rawMax) {
        scheme.onSurfaceVariant.copy(alpha = 0.58f)
    } else {
        scheme.primary
    }
    val density = LocalDensity.current
    // Pixel sizes are computed once from the current density, because the drawing code works in
    // pixels.
    val trackHeightPx = with(density) { 4.dp.toPx() }
    val tickRadiusPx = with(density) { 1.4.dp.toPx() }
    val thumbRadiusPx = with(density) { 7.dp.toPx() }
    val trackCorner = CornerRadius(trackHeightPx / 2f, trackHeightPx / 2f)
    val currentOnRawValueChanged by rememberUpdatedState(onRawValueChanged)
    BoxWithConstraints(
        modifier
            .heightIn(min = 48.dp)
            .semantics {
                // Accessibility sees the same integers. Steps of rawMax − 1 give rawMax + 1
                // positions, counting both ends.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    rawValue.coerceIn(0, rawMax.coerceAtLeast(0)).toFloat(),
                    0f..rawMax.coerceAtLeast(0).toFloat(),
                    (rawMax - 1).coerceAtLeast(0)
                )
                // Accessibility requests are rounded to the nearest position and clamped.
                // Returning true reports the action as handled.
                setProgress { progress ->
                    onRawValueChanged(
                        progress.roundToInt().coerceIn(0, rawMax.coerceAtLeast(0))
                    )
                    true
                }
            }
            .pointerInput(rawMax) {
                // The press and every move while any pointer is down map x to the nearest step.
                // For example, width 300px, rawMax 4 and x = 200 give 0.667 × 4 = 2.67, so step 3.
                // The callback fires on every event, including repeats of the same step. A zero
                // width is skipped to avoid dividing by zero. Keying on `rawMax` restarts the
                // handler when the step count changes; the callback is always the latest one.
                awaitEachGesture {
                    do {
                        val event = awaitPointerEvent()
                        // An event with no changes ends the gesture early.
                        val pointer = event.changes.firstOrNull() ?: break
                        // The width is read for each event, so a resize during a drag still maps
                        // correctly.
                        val width = size.width.toFloat()
                        if (width > 0f) {
                            val fraction = (pointer.position.x / width).coerceIn(0f, 1f)
                            currentOnRawValueChanged((fraction * rawMax.coerceAtLeast(0)).roundToInt())
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
    ) {
        // The drawing area is 24dp tall and centred inside a box at least 48dp tall, so the touch
        // area is larger than what is drawn.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .align(Alignment.Center)
        ) {
            val centerY = size.height / 2f
            // steps is at least 1 to avoid dividing by zero, so rawMax 0 puts the thumb at the
            // left. For example, rawValue 2, rawMax 4 and width 200px give activeWidth 100px.
            val steps = rawMax.coerceAtLeast(1)
            val activeWidth = size.width * (rawValue.coerceIn(0, steps).toFloat() / steps)
            val trackTop = centerY - trackHeightPx / 2f
            // The faint full-width track is drawn first, and the active part is painted over it
            // from the left.
            drawRoundRect(
                color = scheme.outlineVariant.copy(alpha = 0.34f),
                topLeft = Offset(0f, trackTop),
                size = Size(size.width, trackHeightPx),
                cornerRadius = trackCorner
            )
            drawRoundRect(
                color = activeColor,
                topLeft = Offset(0f, trackTop),
                size = Size(activeWidth, trackHeightPx),
                cornerRadius = trackCorner
            )
            // One marker per selectable step.
            if (rawMax > 1) {
                // Markers sit at every position, both ends included, so rawMax 4 draws five at 0%,
                // 25%, 50%, 75% and 100%. With two positions or fewer, no markers are drawn.
                for (tick in 0..rawMax) {
                    val x = size.width * (tick.toFloat() / rawMax.toFloat())
                    drawCircle(
                        color = scheme.onSurfaceVariant.copy(alpha = 0.14f),
                        radius = tickRadiusPx,
                        center = Offset(x, centerY)
                    )
                }
            }
            // The thumb is drawn last so it sits above the track and the markers.
            drawCircle(
                color = activeColor,
                radius = thumbRadiusPx,
                center = Offset(activeWidth, centerY)
            )
        }
    }
}

/**
 * GPU version of the card, in Hz. It has no range mode and always uses the single-value slider.
 * rawValue is only shown as the live reading, while value sets the slider position.
 */
@Composable
fun TunerGpuPolicyCard(
    policy: GpuPolicyInfo,
    value: Int,
    rawValue: Int = value,
    onValueChanged: (Int) -> Unit,
    rangeEnabled: Boolean = false,
    selectedGovernor: String? = null,
    onGovernorSelected: ((String?) -> Unit)? = null
) {
    // Unlike the CPU list, there is no lower bound, and the fallback is applied before removing
    // duplicates and sorting. The list is never empty, so first() and last() below are safe.
    val distinctFrequencies = policy.supportedFrequenciesHz
        .filter { it <= policy.selectableMaxFrequencyHz }
        .ifEmpty { listOf(policy.selectableMaxFrequencyHz) }
        .distinct()
        .sorted()
    // Coercing into the list's bounds keeps any input inside the known range before the lookup.
    val coercedValue = value.coerceIn(distinctFrequencies.first(), distinctFrequencies.last())
    // If there is no exact match, the highest frequency not above the value is used. For example,
    // [200, 400, 600] MHz with 500 MHz gives index 1.
    val currentIndex = distinctFrequencies.indexOf(coercedValue)
        .takeIf { it >= 0 }
        ?: distinctFrequencies.indexOfLast { it <= coercedValue }.coerceAtLeast(0)
    // No policy is passed, so the live reading always shows a number, never "Stock".
    val currentFrequency = formatGpuFrequency(rawValue)
    val maxFrequency = formatGpuFrequency(coercedValue, policy)
    val rawMax = distinctFrequencies.lastIndex.coerceAtLeast(0)
    TunerFrequencyCard(
        title = "GPU",
        currentFrequency = currentFrequency,
        maxFrequency = maxFrequency,
        rawValue = currentIndex,
        rawMax = rawMax,
        onRawValueChanged = remember(distinctFrequencies, onValueChanged) {
            fun(value: Int) {
                // The index is clamped, so an out-of-range position still picks the nearest end
                // frequency.
                onValueChanged(distinctFrequencies[value.coerceIn(0, distinctFrequencies.lastIndex)])
            }
        },
        rangeEnabled = rangeEnabled,
        governorSection = if (policy.availableGovernors.isNotEmpty() && onGovernorSelected != null) {
            {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    GovernorPicker(selectedGovernor, policy.availableGovernors, onGovernorSelected, "GPU governor")
                }
            }
        } else {
            null
        }
    )
}

/**
 * A button showing the current governor opens a menu. "Default" reports null, and any other item
 * reports its name. Each choice closes the menu.
 */
@Composable
private fun GovernorPicker(
    selectedGovernor: String?,
    availableGovernors: List<String>,
    onGovernorSelected: (String?) -> Unit,
    contentDescription: String
) {
    // The open state is local to this picker and resets when it leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.semantics { this.contentDescription = contentDescription },
            contentPadding = PaddingValues(horizontal = 4.dp)
        ) {
            Text("Governor: ${selectedGovernor ?: "Default"} ▾", style = MaterialTheme.typography.labelSmall)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("Default") }, onClick = { onGovernorSelected(null); expanded = false })
            availableGovernors.forEach { governor ->
                DropdownMenuItem(
                    text = { Text(governor) },
                    onClick = { onGovernorSelected(governor); expanded = false }
                )
            }
        }
    }
}

/**
 * Formats a min–max pair without "Stock" on either side. For example, 1200000 and 1800000 give
 * "1.20–1.80 GHz". Percent labels never end in " GHz", so they keep both parts as they are.
 */
fun formatCpuRange(
    minimum: Int,
    maximum: Int,
    policy: CpuPolicyInfo,
    percent: Boolean = false
): String {
    val minimumText = formatFrequency(minimum, false, policy, percent, false)
    val maximumText = formatFrequency(maximum, false, policy, percent, false)
    // The unit is kept only on the upper bound when both share it.
    return if (minimumText.endsWith(" GHz") && maximumText.endsWith(" GHz")) {
        "${minimumText.removeSuffix(" GHz")}–$maximumText"
    } else {
        "$minimumText–$maximumText"
    }
}

/**
 * Hz to MHz. At 1000 MHz or more it shows GHz with one decimal, so 850000000 gives "850 MHz" and
 * 1100000000 gives "1.1 GHz". "Stock" appears only when a policy is passed and the value reaches
 * its selectable maximum. The decimal separator follows the default locale.
 */
fun formatGpuFrequency(valueHz: Int, policy: GpuPolicyInfo? = null): String {
    if (policy != null && valueHz >= policy.selectableMaxFrequencyHz) return "Stock"
    val mhz = valueHz / 1_000_000f
    return if (mhz >= 1_000f) "${"%.1f".format(mhz / 1_000f)} GHz" else "${mhz.roundToInt()} MHz"
}

/** The highest maximum the tuner may write for [policy]: its selectable maximum. */
fun clampToWritableMax(policy: CpuPolicyInfo, value: Int): Int = value.coerceAtMost(policy.selectableMaxFreq)

/** A frequency above the selectable maximum is a boost state the policy reached by itself. */
fun isBoosted(policy: CpuPolicyInfo, value: Int): Boolean = value > policy.selectableMaxFreq

/**
 * A CPU frequency (kHz) for display: "1.80 GHz", "960 MHz", or with [percent] a share of the
 * selectable maximum. With [stockAtMax], the selectable maximum itself reads "Stock".
 */
fun formatFrequency(
    value: Int,
    boosted: Boolean,
    policy: CpuPolicyInfo,
    percent: Boolean = false,
    stockAtMax: Boolean = true,
): String {
    // The "Stock" check comes before the boost suffix, so a boosted value with stockAtMax on still
    // reads "Stock". For this reason the live CPU reading passes false.
    if (stockAtMax && value >= policy.selectableMaxFreq) return "Stock"
    // The percentage is taken against the selectable maximum, at least 1: 900000 of 1800000 gives
    // "50%". Otherwise kHz goes to MHz, so 1800000 gives "1.80 GHz" and 960000 gives "960 MHz".
    val text = if (percent) {
        "${(value * 100f / policy.selectableMaxFreq.coerceAtLeast(1)).roundToInt()}%"
    } else {
        val mhz = value / 1_000f
        if (mhz >= 1_000f) "${"%.2f".format(mhz / 1_000f)} GHz" else "${mhz.roundToInt()} MHz"
    }
    return if (boosted) "$text boost" else text
}
