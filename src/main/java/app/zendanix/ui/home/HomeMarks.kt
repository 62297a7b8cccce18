package app.zendanix.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.R
import app.zendanix.ui.theme.TerminalTheme

/**
 * The ZendaNix mark, rendered from the [R.drawable.ic_brand_mark] drawable
 * at the given size.
 *
 * The smaller marks ([TerminalMark], [MountainMark]) are two-tone constructions
 * drawn on a Canvas for inline use beside a heading.
 */
@Composable
fun BrandMark(size: Dp, modifier: Modifier = Modifier) {
    // Null content description marks the image as decorative, so screen readers skip it. Any label
    // belongs on the surrounding heading.
    Image(
        painter = painterResource(R.drawable.ic_brand_mark),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/**
 * Accent `>` chevron with a bright cursor block to its lower right — the
 * terminal half of the mark, used inline next to section/screen headings.
 */
@Composable
fun TerminalMark(size: Dp, modifier: Modifier = Modifier) {
    val accent = HomeTokens.accent
    val accentBright = HomeTokens.accentBright
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Stroke width scales with the canvas, so the mark keeps its weight at any size. Round
        // caps reach half a stroke (0.045 w) past each end, so the chevron's ends at 0.06 w stop
        // about 0.015 w inside the left edge.
        val promptStroke = Stroke(
            width = w * 0.090f,
            cap = StrokeCap.Round,
        )
        // The tip sits at half height, and the arms are symmetric (0.16 h and 0.84 h), so the
        // chevron is vertically centered.
        val prompt = Path().apply {
            moveTo(w * 0.06f, h * 0.16f)
            lineTo(w * 0.46f, h * 0.50f)
            lineTo(w * 0.06f, h * 0.84f)
        }
        drawPath(prompt, color = accent, style = promptStroke)
        // Bright cursor block, low-right of the prompt.
        drawRoundRect(
            color = accentBright,
            topLeft = Offset(w * 0.60f, h * 0.56f),
            size = Size(w * 0.34f, h * 0.30f),
            cornerRadius = CornerRadius(w * 0.05f),
        )
    }
}

/**
 * Two-tone line mountain: a pale peak on the left plus a taller accent
 * ridge on the right, overlapping near the middle.
 */
@Composable
fun MountainMark(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Line width comes from width alone. Both the stroked paths and the bright edge use it, so
        // all strokes match.
        val line = w * 0.075f
        val style = Stroke(line, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Both ridges start and end on this shared baseline, so they sit on one ground line.
        val base = h * 0.82f

        // Pale far peak on the left.
        val far = Path().apply {
            moveTo(w * 0.04f, base)
            lineTo(w * 0.36f, h * 0.30f)
            lineTo(w * 0.62f, base)
        }
        drawPath(far, color = HomeTokens.textDim.copy(alpha = 0.75f), style = style)

        // Accent near ridge on the right.
        val near = Path().apply {
            moveTo(w * 0.34f, base)
            lineTo(w * 0.68f, h * 0.22f)
            lineTo(w * 0.98f, base)
        }
        // The near ridge is drawn after the far peak, so it paints over the pale line where they
        // cross.
        drawPath(near, color = HomeTokens.accent, style = style)

        // Bright edge below the right peak.
        drawLine(
            color = HomeTokens.accentBright,
            start = Offset(w * 0.585f, h * 0.40f),
            end = Offset(w * 0.68f, h * 0.50f),
            strokeWidth = line,
            cap = StrokeCap.Round,
        )
        // Planet sits clear of the mountain, upper-left.
        drawCircle(
            color = HomeTokens.accentBright,
            radius = w * 0.045f,
            center = Offset(w * 0.16f, h * 0.16f),
        )
    }
}

/**
 * Monogram badge: rounded-square tile with a mono monogram on the raised
 * surface.
 */
@Composable
fun MonogramTile(
    monogram: String,
    size: Dp,
    modifier: Modifier = Modifier,
    radius: Dp = HomeTokens.appTileRadius,
    fontSizeScale: Float = 0.34f,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(HomeTokens.surfaceApp, RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center,
    ) {
        // The Dp number becomes sp, so 48.dp at 0.34 gives 16.32.sp. The tile size is fixed, but
        // the text still follows the user's font scale.
        Text(
            text = monogram,
            color = HomeTokens.accentBright,
            fontSize = (size * fontSizeScale).value.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = TerminalTheme.mono,
        )
    }
}

/**
 * Tight, terminal-flavored section label — mono, letter-spaced, low-contrast.
 */
@Composable
fun HomeSectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = HomeTokens.textDim,
        style = MaterialTheme.typography.labelMedium,
        fontFamily = TerminalTheme.mono,
        letterSpacing = 1.6.sp,
        modifier = modifier.padding(horizontal = 4.dp),
    )
}
