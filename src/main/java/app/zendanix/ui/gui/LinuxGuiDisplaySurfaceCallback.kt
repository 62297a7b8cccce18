/*
 * Relays Android SurfaceHolder lifecycle events to a DisplayBridgeSurfaceController and mirrors
 * the result into Compose state. Each callback updates the shared SurfaceRef and the controller,
 * then passes the controller and every observable to syncFromController. surfaceInstanceState acts
 * as a counter. It is bumped whenever the controller is made ready and again when the surface is
 * destroyed, giving observers a value that changes with each surface instance.
 */
package app.zendanix.ui.gui

import android.view.SurfaceHolder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.zendanix.displaybridge.DisplayBridgeSurfaceController

/** Forwards Android surface events into the controller and Compose observables. */
internal class LinuxGuiDisplaySurfaceCallback(
    private val surfaceRef: SurfaceRef,
    private val controller: DisplayBridgeSurfaceController,
    private val surfaceInstanceState: MutableIntState,
    private val phaseState: MutableState<DisplayBridgeSurfaceController.Phase>,
    private val modeState: MutableState<DisplayBridgeSurfaceController.Mode>,
    private val surfaceWidthState: MutableIntState,
    private val surfaceHeightState: MutableIntState,
    private val framesRenderedState: MutableIntState,
    private val renderErrorState: MutableState<String?>,
) : SurfaceHolder.Callback {

    /**
     * The surface is stored first. The controller is made ready only if the frame already has a
     * nonzero size; otherwise a later surfaceChanged does it.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceRef.surface = holder.surface
        val w = holder.surfaceFrame.width()
        val h = holder.surfaceFrame.height()
        if (w > 0 && h > 0) {
            controller.onSurfaceReady(w, h)
            surfaceInstanceState.intValue += 1
            syncFromController(
                controller = controller,
                phaseState = phaseState,
                modeState = modeState,
                surfaceWidthState = surfaceWidthState,
                surfaceHeightState = surfaceHeightState,
                framesRenderedState = framesRenderedState,
                renderErrorState = renderErrorState,
            )
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        // A ready surface only resizes; otherwise a valid, non-empty surface
        // brings the controller (back) into the ready state.
        if (controller.phase == DisplayBridgeSurfaceController.Phase.READY) {
            controller.onSurfaceSizeChanged(width, height)
        } else if (width > 0 && height > 0 && holder.surface.isValid) {
            // Example: a surface created with a 0x0 frame skips readiness. A later
            // surfaceChanged(1080, 2340) on a valid surface, with the phase not READY, calls
            // onSurfaceReady(1080, 2340).
            controller.onSurfaceReady(width, height)
            surfaceInstanceState.intValue += 1
        }
        // Runs even when neither branch fired, such as a zero size while not READY.
        syncFromController(
            controller = controller,
            phaseState = phaseState,
            modeState = modeState,
            surfaceWidthState = surfaceWidthState,
            surfaceHeightState = surfaceHeightState,
            framesRenderedState = framesRenderedState,
            renderErrorState = renderErrorState,
        )
    }

    /**
     * The controller is told before the SurfaceRef is cleared. The counter is bumped only after
     * syncing, so it changes after the states already reflect destruction.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        controller.onSurfaceDestroyed()
        surfaceRef.surface = null
        syncFromController(
            controller = controller,
            phaseState = phaseState,
            modeState = modeState,
            surfaceWidthState = surfaceWidthState,
            surfaceHeightState = surfaceHeightState,
            framesRenderedState = framesRenderedState,
            renderErrorState = renderErrorState,
        )
        surfaceInstanceState.intValue += 1
    }
}
