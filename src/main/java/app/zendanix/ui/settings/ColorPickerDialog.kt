/*
 * Shows a dialog that picks a color in HSV form and previews each change through onChange. Hue,
 * saturation, value and alpha sit in four remembered float states. The square panel, the hue and
 * alpha strips and the hex field each write into those states and then send the resulting color
 * out. hexOf and parseHex convert between that state and the hex text. SvPanel and GradientBar
 * only draw and report touch fractions in 0–1, which the dialog maps onto the states, and
 * contrastRatio grades the opaque color against the chrome color in the line under the field.
 */
package app.zendanix.ui.settings

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.system.MidnightTextField
import app.zendanix.ui.theme.TerminalTheme
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * HSV picker: a saturation/value square over the hue's white axis, a hue strip below,
 * an optional alpha strip, the live hex, and a contrast ratio of the current color
 * against [chromeArgb].
 *
 * [onChange] fires on every change; "OK" keeps what was picked and calls [onDismiss]; "Cancel"
 * calls [onReset], where the caller restores its snapshot and closes; "Reset" (only with
 * [hasDefault]) reverts in place to [defaultArgb].
 */
@Composable
fun ColorPickerDialog(
    title: String,
    initialArgb: Color,
    defaultArgb: Color,
    chromeArgb: Color,
    hasDefault: Boolean,
    onChange: (Color) -> Unit,
    onDismiss: () -> Unit,
    onReset: () -> Unit,
    showAlpha: Boolean = true,
) {
    // Internal HSV state (hue 0–360, s/v/a 0–1), seeded from `initial` once.
    val hue = remember { mutableFloatStateOf(hsvOf(initialArgb)[0]) }
    val sat = remember { mutableFloatStateOf(hsvOf(initialArgb)[1]) }
    val value = remember { mutableFloatStateOf(hsvOf(initialArgb)[2]) }
    val alpha = remember { mutableFloatStateOf(initialArgb.alpha) }
    // The hex text is held apart from the HSV states so the field can keep partial input that does
    // not parse yet, such as "#FF8".
    val hex = remember { mutableStateOf(hexOf(initialArgb)) }
    // Set only by a failed parse while typing; every successful edit, slider move or reset clears
    // it.
    val hexError = remember { mutableStateOf(false) }

    // No color is cached: each call rebuilds it from the four states, so the swatch and every
    // caller always see the latest touch.
    fun current(): Color = colorOf(hue.floatValue, sat.floatValue, value.floatValue, alpha.floatValue)
    // Used by the panel and the strips: it rewrites the hex text from the HSV state and clears any
    // parse error, so a bad half-typed hex is replaced as soon as a slider moves; preview=false
    // would update the text without notifying the caller.
    fun syncFromState(preview: Boolean) {
        val color = current()
        hex.value = hexOf(color)
        hexError.value = false
        if (preview) onChange(color)
    }

    val chrome = TerminalTheme.chrome
    val textPrimary = HomeTokens.textPrimary
    val textDim = HomeTokens.textDim

    // Tapping outside or pressing back goes to onDismiss, the same path as OK, so it keeps the
    // picked color rather than restoring the snapshot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsColorPickerDialog.okLabel)
        },
        dismissButton = {
            Row {
                // Reset only reverts the state and the preview. The dialog stays open.
                if (hasDefault) TextButton(onClick = {
                    val fs = hsvOf(defaultArgb)
                    hue.floatValue = fs[0]; sat.floatValue = fs[1]; value.floatValue = fs[2]
                    alpha.floatValue = defaultArgb.alpha
                    hex.value = hexOf(defaultArgb); hexError.value = false
                    onChange(defaultArgb)
                }, content = ComposableSingletonsColorPickerDialog.resetLabel)
                // The caller's reset restores what was shown before the dialog opened, then closes.
                TextButton(onClick = onReset, content = ComposableSingletonsColorPickerDialog.cancelLabel)
            }
        },
        title = { Text(title, fontFamily = TerminalTheme.mono, fontSize = 15.sp) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The panel passes saturation and value already clamped to 0–1, so both are stored
                // as given.
                SvPanel(hue = hue.floatValue, sat = sat.floatValue, value = value.floatValue) { s, v ->
                    sat.floatValue = s; value.floatValue = v
                    syncFromState(preview = true)
                }
                Spacer(Modifier.height(10.dp))
                // Thirteen stops at 0, 30, … 360 degrees put red at both ends; a touch fraction f
                // becomes hue f*360, so the midpoint gives 180.
                GradientBar(
                    brush = Brush.horizontalGradient(
                        List(13) { colorOf(it * 30f, 1f, 1f, 1f) }
                    ),
                    fraction = hue.floatValue / 360f
                ) { f -> hue.floatValue = f * 360f; syncFromState(preview = true) }

                // The alpha strip fades the current color from fully transparent to opaque, and
                // its fraction is stored directly as alpha.
                if (showAlpha) {
                    Spacer(Modifier.height(8.dp))
                    GradientBar(
                        brush = Brush.horizontalGradient(
                            listOf(
                                colorOf(hue.floatValue, sat.floatValue, value.floatValue, 0f),
                                colorOf(hue.floatValue, sat.floatValue, value.floatValue, 1f)
                            )
                        ),
                        fraction = alpha.floatValue
                    ) { f -> alpha.floatValue = f; syncFromState(preview = true) }
                }

                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The swatch paints current() including alpha, so a translucent pick shows
                    // whatever is behind the swatch.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(current())
                            .border(1.dp, HomeTokens.hairline, RoundedCornerShape(8.dp))
                    )
                    Spacer(Modifier.width(10.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        MidnightTextField(
                            value = hex.value,
                            onValueChange = { raw ->
                                hex.value = raw
                                val parsed = parseHex(raw)
                                if (parsed != null) {
                                    // A parsed hex updates the HSV states directly and skips
                                    // syncFromState, so the text stays exactly as typed instead of
                                    // being rewritten to the canonical form.
                                    hexError.value = false
                                    val fs = hsvOf(parsed)
                                    hue.floatValue = fs[0]; sat.floatValue = fs[1]; value.floatValue = fs[2]
                                    alpha.floatValue = parsed.alpha
                                    onChange(parsed)
                                } else {
                                    hexError.value = true
                                }
                            },
                            placeholder = "#RRGGBB"
                        )
                    }
                }
                // The message shows while the text does not parse; the HSV state and the preview
                // keep the last valid color meanwhile.
                if (hexError.value) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Use #RRGGBB or #AARRGGBB",
                        color = HomeTokens.danger,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(Modifier.height(6.dp))
                // Alpha is forced to 1 here, so transparency never changes the ratio; for example
                // white against black gives 21.0:1, and anything below 3 is flagged " — low" in
                // the danger color.
                val ratio = contrastRatio(colorOf(hue.floatValue, sat.floatValue, value.floatValue, 1f), chromeArgb)
                val text = buildString {
                    append("Contrast on surface: ")
                    append("%.1f".format(ratio))
                    append(":1")
                    if (ratio < 3f) append(" — low")
                }
                Text(
                    text,
                    color = if (ratio < 3f) HomeTokens.danger else HomeTokens.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        containerColor = chrome,
        titleContentColor = textPrimary,
        textContentColor = textDim
    )
}

/**
 * colorToHSV fills the array as hue in degrees, then saturation and value in 0–1, which is the
 * order the dialog's states are seeded in.
 */
private fun hsvOf(color: Color): FloatArray {
    val hsv = FloatArray(3)
    AndroidColor.colorToHSV(color.toArgb(), hsv)
    return hsv
}

/**
 * Alpha 0–1 is scaled to a 0–255 byte by truncation, so 0.5 becomes 127, not 128.
 */
private fun colorOf(hue: Float, sat: Float, value: Float, alpha: Float): Color =
    Color(AndroidColor.HSVToColor((alpha * 255).toInt(), floatArrayOf(hue, sat, value)))

/** Parses `#RRGGBB` (opaque) or `#AARRGGBB`; anything else is null. */
fun parseHex(raw: String): Color? {
    // Leading and trailing spaces and a single leading "#" are dropped before parsing.
    val s = raw.trim().removePrefix("#")
    // Non-hex text, including an empty string, fails here and returns null.
    val v = s.toLongOrNull(16) ?: return null
    return when (s.length) {
        // Six digits get an opaque alpha byte ORed in: "ff8800" becomes 0xFFFF8800.
        6 -> Color(0xFF000000 or v)
        // Eight digits are taken as ARGB as they stand, so "80FF0000" is red at about half alpha.
        8 -> Color(v)
        else -> null
    }
}

/** `#AARRGGBB`, shortened to `#RRGGBB` when fully opaque. */
fun hexOf(c: Color): String {
    // The packed ARGB int is printed as eight uppercase hex digits; opaque red 0xFFFF0000 gives
    // "#FFFF0000".
    var s = "#%08X".format(c.toArgb())
    // Only the alpha byte sits right after "#", so a fully opaque color loses it: "#FFFF0000"
    // becomes "#FF0000".
    if (s.startsWith("#FF")) s = "#" + s.substring(3)
    return s
}

/** Relative-luminance contrast ratio between [a] and [b], from 1 up to 21. */
fun contrastRatio(a: Color, b: Color): Float {
    // Relative luminance: each sRGB channel is clamped and linearized, then weighted with green
    // counting most.
    fun lum(c: Color): Float {
        fun ch(x: Float): Double {
            val d = x.coerceIn(0f, 1f).toDouble()
            // Small channel values are scaled linearly; larger ones go through the 2.4 power
            // curve, so a 0.5 channel comes out near 0.214.
            return if (d <= 0.03928) d / 12.92 else ((d + 0.055) / 1.055).pow(2.4)
        }
        return (ch(c.red) * 0.2126 + ch(c.green) * 0.7152 + ch(c.blue) * 0.0722).toFloat()
    }
    // The lighter luminance always sits on top, so swapping a and b gives the same result;
    // identical colors give 0.05/0.05 = 1.
    return (max(lum(a), lum(b)) + 0.05f) / (min(lum(a), lum(b)) + 0.05f)
}

/** Canvas-based 2-D picker: x = saturation, y = value (top = bright), over the hue's white axis. */
@Composable
private fun SvPanel(hue: Float, sat: Float, value: Float, onPick: (sat: Float, value: Float) -> Unit) {
    // Taps and drags both map a touch to saturation x/width and value 1 − y/height, clamped so a
    // drag past the edge pins at 0 or 1.
    val shape = RoundedCornerShape(10.dp)
    val modifier = Modifier
        .fillMaxWidth()
        .height(150.dp)
        .clip(shape)
        .border(1.dp, HomeTokens.hairline, shape)
        .pointerInput(hue) {
            // On a 300 px wide panel, a tap at x = 75 near the top yields saturation 0.25 and
            // value close to 1.
            detectTapGestures { offset ->
                onPick((offset.x / size.width).coerceIn(0f, 1f), 1f - (offset.y / size.height).coerceIn(0f, 1f))
            }
        }
        .pointerInput(hue) {
            // Only the current pointer position is used; the drag amount is ignored, so the cursor
            // jumps to the finger.
            detectDragGestures { change, _ ->
                onPick(
                    (change.position.x / size.width).coerceIn(0f, 1f),
                    1f - (change.position.y / size.height).coerceIn(0f, 1f)
                )
            }
        }
    Canvas(modifier = modifier) {
        // A white→hue sweep across, then a transparent→black sweep down multiplied
        // over it — the SV plane.
        drawRect(Brush.horizontalGradient(listOf(Color.White, colorOf(hue, 1f, 1f, 1f))))
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)), blendMode = BlendMode.Multiply)
        // The cursor centre mirrors the gesture mapping: value 1 puts it at the top edge,
        // saturation 0 at the left.
        val cx = size.width * sat
        val cy = size.height * (1f - value)
        // A white ring with a thinner half-transparent black ring drawn over it marks the pick on
        // both light and dark parts of the plane.
        drawCircle(Color.White, radius = 9.dp.toPx(), center = Offset(cx, cy), style = Stroke(2.5f.dp.toPx()))
        drawCircle(
            Color.Black.copy(alpha = 0.5f), radius = 9.dp.toPx(), center = Offset(cx, cy),
            style = Stroke(1.dp.toPx())
        )
    }
}

/** A thin horizontal strip (hue or alpha) with a draggable thumb. */
@Composable
private fun GradientBar(brush: Brush, fraction: Float, onPick: (Float) -> Unit) {
    // The corner radius is half the 26 dp height, so the strip's ends are fully rounded.
    val shape = RoundedCornerShape(13.dp)
    val modifier = Modifier
        .fillMaxWidth()
        .height(26.dp)
        .clip(shape)
        .border(1.dp, HomeTokens.hairline, shape)
        .pointerInput(Unit) { detectTapGestures { offset -> onPick((offset.x / size.width).coerceIn(0f, 1f)) } }
        .pointerInput(Unit) {
            // As in the panel, the thumb follows the absolute x position of the pointer, clamped
            // to the strip width.
            detectDragGestures { change, _ -> onPick((change.position.x / size.width).coerceIn(0f, 1f)) }
        }
    Canvas(modifier = modifier) {
        drawRect(brush)
        // Clamping keeps the thumb centre inside the strip even if the fraction passed in is out
        // of range.
        val cx = size.width * fraction.coerceIn(0f, 1f)
        val cy = size.height / 2f
        drawCircle(Color.White, radius = 9.dp.toPx(), center = Offset(cx, cy), style = Stroke(2.5f.dp.toPx()))
        drawCircle(Color.Black.copy(alpha = 0.5f), radius = 9.dp.toPx(), center = Offset(cx, cy), style = Stroke(1.dp.toPx()))
    }
}
