/*
 * Moves a panel's displayed fraction to its settled fraction while no drag is active. The first
 * call jumps there directly; later calls animate over 220 ms on the given scope. The shared states
 * link it to drag handling: dragActive blocks snapping, and panelAnimating marks a running
 * animation. settleAnimJob tracks that animation so a newer snap can cancel it.
 */
package app.zendanix.ui.companion

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SettleSnapper(
    private val snappedFirstSettled: MutableState<Boolean>,
    private val displayFraction: MutableFloatState,
    private val scope: CoroutineScope,
    private val dragActive: MutableState<Boolean>,
    private val settledFraction: State<Float>,
    private val panelAnimating: MutableState<Boolean>,
    private val settleAnimJob: MutableState<Job?>,
) {
    fun snap() {
        if (dragActive.value) return
        // The first settle jumps straight to the target with no animation; every later one
        // animates.
        if (!snappedFirstSettled.value) {
            snappedFirstSettled.value = true
            displayFraction.floatValue = settledFraction.value
            return
        }
        val from = displayFraction.floatValue
        // Already at the target, so nothing starts and panelAnimating is left unchanged.
        if (from == settledFraction.value) return
        panelAnimating.value = true
        // Cancelling the previous animation leaves only the newest one driving displayFraction.
        settleAnimJob.value?.cancel()
        settleAnimJob.value =
            scope.launch {
                try {
                    animate(
                        initialValue = from,
                        targetValue = settledFraction.value,
                        animationSpec =
                        tween(
                            durationMillis = 220,
                            easing = FastOutSlowInEasing,
                        ),
                    ) { value, _ -> displayFraction.floatValue = value }
                } finally {
                    // Cleared in finally so the flag resets even if the job is cancelled, unless a
                    // newer settle animation has taken over.
                    if (settleAnimJob.value === coroutineContext[Job]) panelAnimating.value = false
                }
            }
    }
}
