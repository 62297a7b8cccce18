package app.zendanix.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zendanix.ui.home.HomeTokens

// Preview animation phase in [0, 1) that advances each frame while active,
// completing one cycle every periodSeconds.
@Composable
private fun rememberPreviewPhase(active: Boolean, periodSeconds: Float): State<Float> {
    val phase = remember { mutableFloatStateOf(0.35f) }
    // When active turns false, the effect is cancelled and the phase stays at its last value.
    if (active) {
        LaunchedEffect(active, periodSeconds) {
            // The first frame only sets the baseline, so the first step covers one frame interval
            // instead of the raw clock value.
            var last = withFrameNanos { it }
            while (true) {
                val now = withFrameNanos { it }
                val dt = (now - last) / 1e9
                // With a 2 s period, a 16 ms frame adds 0.008, and the modulo wraps the phase back
                // into [0, 1).
                phase.floatValue = (phase.floatValue + (dt / periodSeconds).toFloat()) % 1f
                last = now
            }
        }
    }
    return phase
}

// Dimmed help paragraph shown under a settings section.
@Composable
private fun SectionHelp(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = HomeTokens.textDim,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 6.dp)
    )
}
