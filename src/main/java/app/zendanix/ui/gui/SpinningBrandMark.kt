/*
 * Draws a brand image that rotates, with a pulsing green radial glow behind it, inside a box
 * larger than the image. One infinite transition drives both animations. The system animator
 * duration scale is read once when the composable enters composition. When that scale is zero,
 * each animation gets equal start and target values, so the mark holds still and the glow stays at
 * 0.35.
 */
package app.zendanix.ui.gui

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zendanix.R

/**
 * The ZendaNix brand mark — [R.drawable.ic_brand_mark] — rendered large and
 * slowly spinning, with a soft pulsing glow behind it.
 *
 * The spin is 360° over 1.9s on a cubic-bezier(.5,0,.2,1) curve, looping.
 */
@Composable
fun SpinningBrandMark(modifier: Modifier = Modifier, size: Dp = 72.dp) {
    // The context is captured here because the remembered block below reads the global setting
    // through its content resolver.
    val context = LocalContext.current
    // Accessibility: users with animations disabled (animator duration scale 0)
    // get a still mark and a steady glow.
    val reduceMotion = remember {
        // A missing setting counts as 1f, and any exception yields false, so motion stays on
        // unless the scale is exactly zero; with no remember keys, a change made while composed is
        // not picked up.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
    // Both animated values share this transition, so they start and run together.
    val infinite = rememberInfiniteTransition(label = "brandSpin")

    // With no repeat mode given, each loop restarts from 0 after 360, which looks seamless.
    val spin by infinite.animateFloat(
        initialValue = 0f,
        targetValue = if (reduceMotion) 0f else 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_900, easing = CubicBezierEasing(0.5f, 0f, 0.2f, 1f)),
        ),
        label = "turn",
    )

    // One slow breath of the glow behind the mark.
    val glow by infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = if (reduceMotion) 0.35f else 0.90f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_500),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )

    // The box is 1.7 times the mark, for example 72dp gives 122.4dp, leaving space for the aura
    // around the image.
    Box(
        modifier = modifier.size(size * 1.7f),
        contentAlignment = Alignment.Center,
    ) {
        // Soft always-on aura behind the mark.
        Canvas(Modifier.fillMaxSize()) {
            // The gradient reaches transparent at half the smaller side, and its alpha swings
            // between 0.105 and 0.27 over a three-second reversing cycle.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF3CE696).copy(alpha = glow * 0.30f),
                        Color.Transparent,
                    ),
                    radius = this.size.minDimension / 2f,
                ),
            )
        }
        // Rotation happens in the graphics layer, so the image's layout size never changes as it
        // turns.
        Image(
            painter = painterResource(id = R.drawable.ic_brand_mark),
            contentDescription = "ZendaNix",
            modifier = Modifier
                .size(size)
                .graphicsLayer { rotationZ = spin },
        )
    }
}
