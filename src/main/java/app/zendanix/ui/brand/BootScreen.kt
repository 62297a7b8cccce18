package app.zendanix.ui.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.zendanix.R

/**
 * The brand intro drawn over the app: the splash mark on the boot background (the same colour as
 * the window background, so the launch shows no seam). It holds until [appReady], then fades out,
 * records [BootGate.played] so a recreated activity skips it, and calls [onFinished] once.
 */
@Composable
fun BootScreen(appReady: Boolean, onFinished: () -> Unit) {
    val alpha = remember { Animatable(1f) }
    val finish by rememberUpdatedState(onFinished)
    LaunchedEffect(appReady) {
        if (!appReady) return@LaunchedEffect
        alpha.animateTo(0f, animationSpec = tween(durationMillis = 350))
        BootGate.played = true
        finish()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha.value }
            .background(colorResource(R.color.boot_background)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_splash_mark),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(96.dp),
        )
    }
}
