package app.zendanix.ui.theme

import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * The running aurora phase in [0, 1), provided by ZendaNixTheme. It stands still (at 0) when the
 * theme does not animate, so readers can always draw with it.
 */
val LocalAuroraPhase = compositionLocalOf<State<Float>> { mutableFloatStateOf(0f) }

/**
 * Soft radial blobs, one per colour, each on its own [AuroraMath.orbit] for [phase]; [alpha] is
 * the per-blob opacity (see [AuroraParams.washAlpha]).
 */
fun drawAuroraWashes(drawScope: DrawScope, phase: Float, colors: List<Color>, alpha: Float) {
    if (colors.isEmpty() || alpha <= 0f) return
    with(drawScope) {
        val w = size.width
        val h = size.height
        val extent = max(w, h)
        colors.forEachIndexed { i, color ->
            val orbit = AuroraMath.orbit(phase.toDouble(), i, colors.size)
            val center = Offset((orbit.cx * w).toFloat(), (orbit.cy * h).toFloat())
            val radius = (orbit.radius * extent).toFloat()
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = alpha), Color.Transparent),
                    center = center,
                    radius = radius,
                ),
                radius = radius,
                center = center,
            )
        }
    }
}

/**
 * An animated aurora-coloured outline around a rounded box of corner [radius]: a sweep gradient
 * of the current aurora stops, turned by [phase]. Drawn only while [enabled] and the applied
 * theme has an aurora ([TerminalTheme.aurora]); otherwise the modifier adds nothing.
 */
fun Modifier.auroraEdge(phase: State<Float>, radius: Dp, enabled: Boolean = true): Modifier {
    val params = TerminalTheme.aurora
    if (!enabled || params == null || params.stops.size < 2) return this
    val colors = params.stops.map { Color(it) }
    return this.drawWithContent {
        drawContent()
        val stroke = 1.5.dp.toPx()
        drawRoundRect(
            brush = Brush.sweepGradient(colorStops = turnedStops(colors, phase.value), center = center),
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(radius.toPx()),
            style = Stroke(width = stroke),
        )
    }
}

/** Evenly spaced sweep stops of [colors], turned by [phase] of a full circle, seamless at 0/1. */
private fun turnedStops(colors: List<Color>, phase: Float): Array<Pair<Float, Color>> {
    val n = colors.size
    val turned = colors.mapIndexed { i, c -> ((i.toFloat() / n + phase) % 1f + 1f) % 1f to c }
        .sortedBy { it.first }
    val first = turned.first()
    val last = turned.last()
    val gap = (1f - last.first) + first.first
    val atZero = if (gap <= 0f) first.second else lerp(last.second, first.second, (1f - last.first) / gap)
    return (listOf(0f to atZero) + turned + listOf(1f to atZero)).toTypedArray()
}
