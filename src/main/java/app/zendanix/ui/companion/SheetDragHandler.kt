/*
 * Pointer input handler that turns vertical drag gestures into calls on shared panel state. On
 * drag start, it passes the settle animation job, panelAnimating and dragActive to startSheetDrag.
 * Each drag step passes the container height, the keyboard inset supplier, displayFraction and the
 * pixel delta to dragSheetBy. End and cancel both go to endSheetDrag with the view model.
 */
package app.zendanix.ui.companion

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.zendanix.companion.CompanionViewModel
import kotlinx.coroutines.Job

internal class SheetDragHandler(
    private val viewModel: CompanionViewModel,
    private val displayFraction: MutableFloatState,
    private val containerHeightPx: Float,
    private val keyboardBottomInsetPx: () -> Int,
    private val settleAnimJob: MutableState<Job?>,
    private val panelAnimating: MutableState<Boolean>,
    private val dragActive: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = { startSheetDrag(settleAnimJob, panelAnimating, dragActive) },
            onDragEnd = { endSheetDrag(viewModel, displayFraction, dragActive) },
            onDragCancel = { endSheetDrag(viewModel, displayFraction, dragActive) },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                dragSheetBy(
                    containerHeightPx,
                    keyboardBottomInsetPx,
                    displayFraction,
                    dragActive,
                    dragAmount,
                )
            },
        )
    }
}
