package app.zendanix.ui.companion

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.zendanix.companion.CompanionHeights
import app.zendanix.companion.CompanionViewModel
import kotlinx.coroutines.Job

/** A drag takes the sheet over: a settle animation under way stops. */
internal fun startSheetDrag(
    settleAnimJob: MutableState<Job?>,
    panelAnimating: MutableState<Boolean>,
    dragActive: MutableState<Boolean>,
) {
    settleAnimJob.value?.cancel()
    settleAnimJob.value = null
    panelAnimating.value = false
    dragActive.value = true
}

/** The drag ends: where it left the sheet is settled in [viewModel]. */
internal fun endSheetDrag(
    viewModel: CompanionViewModel,
    displayFraction: MutableFloatState,
    dragActive: MutableState<Boolean>,
) {
    viewModel.settle(CompanionHeights.settled(displayFraction.floatValue))
    dragActive.value = false
}

/** Moves the sheet by [dragAmount] pixels (up raises it), as a fraction of the height above the keyboard. */
internal fun dragSheetBy(
    containerHeightPx: Float,
    keyboardBottomInsetPx: () -> Int,
    displayFraction: MutableFloatState,
    dragActive: MutableState<Boolean>,
    dragAmount: Float,
) {
    val available = containerHeightPx - keyboardBottomInsetPx()
    if (available <= 0f) return
    dragActive.value = true
    displayFraction.floatValue = CompanionHeights.clamp(displayFraction.floatValue - dragAmount / available)
}
