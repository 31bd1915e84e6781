/*
 * Renders the service's HUD model as an overlay panel: a waiting line, the value rows, three line
 * graphs and, in Auto Tune mode, a target slider. The model arrives through a state flow, so each
 * new model recomposes the panel. The slider keeps its own value while it is dragged and hands it
 * to the commit object only when the drag ends. Each graph places points by sample index and
 * clamps values to 0–100 percent.
 */
package com.torvovik.clustertune.overlay

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvovik.clustertune.ui.PerformanceHudGraphPoint
import com.torvovik.clustertune.ui.PerformanceHudTestTags
import com.torvovik.clustertune.ui.PerformanceHudTuneMode
import kotlin.math.roundToInt

/** The HUD panel: the service's model, its three graphs, and the Auto Tune target slider. */
@Composable
internal fun PerformanceHudWindow(service: OverlayHostService) {
    val model by service.performanceHudModel.collectAsState()
    // Remembered per service, so every recomposition calls the same commit instance.
    val commitTarget = remember(service) { PerformanceHudTargetCommit(service) }
    Surface(
        modifier = Modifier.testTag(PerformanceHudTestTags.OVERLAY),
        shape = RoundedCornerShape(12.dp),
        color = Color.Black.copy(alpha = 0.6f),
        contentColor = Color.White,
    ) {
        Column(Modifier.width(176.dp).padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val current = model
            // A null model means none has arrived yet. The waiting line sits above any rows, and a
            // waiting model still carries rows that show "–".
            if (current == null || current.waiting) {
                Text("Waiting for telemetry…", Modifier.testTag(PerformanceHudTestTags.WAITING), style = MaterialTheme.typography.labelSmall)
            }
            current?.rows?.forEach { row ->
                Row(Modifier.fillMaxWidth().testTag(row.testTag)) {
                    Text(row.label, Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                    Text(
                        row.value,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (row.accent) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            // Graphs are laid out for any model, even a waiting one, and each stays blank with
            // fewer than two points.
            if (current != null) {
                HudGraph(current.frameGraph, PerformanceHudTestTags.FRAME_GRAPH, Color(0xFF80CBC4))
                HudGraph(current.cpuGraph, PerformanceHudTestTags.CPU_GRAPH, Color(0xFFFFB74D))
                HudGraph(current.gpuGraph, PerformanceHudTestTags.GPU_GRAPH, Color(0xFFCE93D8))
            }
            (current?.tuneMode as? PerformanceHudTuneMode.AutoTune)?.let { mode ->
                var target by remember(mode.packageName, mode.configuredTargetFps) { mutableFloatStateOf(mode.targetFps.toFloat()) }
                // The slider's value is remembered per package and configured target, so new
                // models with the same keys keep the dragged value. On release the value is
                // rounded, and together with the package and configured target it is passed to the
                // commit.
                Slider(
                    value = target,
                    onValueChange = { target = it },
                    valueRange = mode.targetRange.first.toFloat()..mode.targetRange.last.toFloat(),
                    onValueChangeFinished = { commitTarget(mode.packageName, target.roundToInt(), mode.configuredTargetFps) },
                    modifier = Modifier.testTag(PerformanceHudTestTags.AUTO_TUNE_SLIDER),
                )
            }
        }
    }
}

/** A line of [points] (percent, 0 at the bottom) across the samples they span. */
@Composable
private fun HudGraph(points: List<PerformanceHudGraphPoint>, tag: String, color: Color) {
    Canvas(Modifier.fillMaxWidth().height(24.dp).testTag(tag)) {
        // A single point cannot form a line.
        if (points.size < 2) return@Canvas
        val first = points.first().sampleIndex
        // If the first and last points share one index, the span would be 0, so it is raised to 1
        // to avoid dividing by zero.
        val span = (points.last().sampleIndex - first).coerceAtLeast(1)
        val path = Path()
        // With points at indices 10, 12 and 15, the span is 5 and index 12 lands two fifths of the
        // way across the width.
        points.forEachIndexed { i, point ->
            val x = (point.sampleIndex - first) * size.width / span
            // Canvas y grows downward, so 75 percent lands a quarter of the height from the top,
            // and a value of 120 clamps to 100, the top edge.
            val y = size.height * (1f - point.percent.coerceIn(0f, 100f) / 100f)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 1.5.dp.toPx()))
    }
}
