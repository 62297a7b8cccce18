/*
 * Connects an Android SurfaceHolder's lifecycle to a display bridge controller and copies the
 * bridge's status into Compose state holders. The factory passes the holders to a private
 * callback. On creation, or on a size change while the bridge is not READY, it starts the bridge
 * with a positive size, calls setUploadedSeq with -1 and increments the instance counter. Once the
 * bridge is READY, size changes are only passed on. Destruction tears the bridge down, clears the
 * shared surface reference and increments the counter again, so each start and each teardown
 * yields a new instance value.
 */
package app.zendanix.ui.gui

import android.view.SurfaceHolder

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import app.zendanix.displaybridge.DisplayBridgeSurfaceController

/**
 * Factory for the desktop surface holder callback. The surface wiring passes
 * its mutable state holders, which the callback updates as the surface changes.
 */
internal fun desktopSurfaceCallback(
    surfaceRef: DesktopSurfaceRef,
    bridge: DisplayBridgeSurfaceController,
    uploadedSeq: MutableLongState,
    bridgeInstance: MutableIntState,
    bridgePhase: MutableState<DisplayBridgeSurfaceController.Phase>,
    bridgeMode: MutableState<DisplayBridgeSurfaceController.Mode>,
    bridgeError: MutableState<String?>,
): SurfaceHolder.Callback =
    DesktopSurfaceCallback(
        surfaceRef = surfaceRef,
        bridge = bridge,
        uploadedSeqDelegate = uploadedSeq,
        bridgeInstanceDelegate = bridgeInstance,
        bridgePhaseDelegate = bridgePhase,
        bridgeModeDelegate = bridgeMode,
        bridgeErrorDelegate = bridgeError,
    )

private class DesktopSurfaceCallback(
    private val surfaceRef: DesktopSurfaceRef,
    private val bridge: DisplayBridgeSurfaceController,
    private val uploadedSeqDelegate: MutableLongState,
    private val bridgeInstanceDelegate: MutableIntState,
    private val bridgePhaseDelegate: MutableState<DisplayBridgeSurfaceController.Phase>,
    private val bridgeModeDelegate: MutableState<DisplayBridgeSurfaceController.Mode>,
    private val bridgeErrorDelegate: MutableState<String?>,
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceRef.surface = holder.surface
        val w = holder.surfaceFrame.width()
        val h = holder.surfaceFrame.height()
        // A surface with zero width or height does not start the bridge here; surfaceChanged can
        // start it later, once a positive size arrives on a valid surface.
        if (w > 0 && h > 0) {
            setUploadedSeq(uploadedSeqDelegate, -1L)
            bridge.onSurfaceReady(w, h)
            setBridgeInstance(bridgeInstanceDelegate, getBridgeInstance(bridgeInstanceDelegate) + 1)
            syncBridge(bridge, bridgePhaseDelegate, bridgeModeDelegate, bridgeErrorDelegate)
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
        val current = bridge
        if (current.phase == DisplayBridgeSurfaceController.Phase.READY) {
            // Bridge already running: only pass on the new size.
            current.onSurfaceSizeChanged(width, height)
        } else if (
            width > 0 &&
            height > 0 &&
            holder.surface.isValid
        ) {
            // Bridge not ready yet: start it on this valid surface and size.
            setUploadedSeq(uploadedSeqDelegate, -1L)
            current.onSurfaceReady(width, height)
            setBridgeInstance(bridgeInstanceDelegate, getBridgeInstance(bridgeInstanceDelegate) + 1)
        }
        // This runs after either branch and also when neither applies, so the state holders pick
        // up the bridge's phase after every size report.
        syncBridge(bridge, bridgePhaseDelegate, bridgeModeDelegate, bridgeErrorDelegate)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        bridge.onSurfaceDestroyed()
        // Cleared only after onSurfaceDestroyed, so the shared reference still holds the old
        // surface until the bridge has been told to tear down.
        surfaceRef.surface = null
        syncBridge(bridge, bridgePhaseDelegate, bridgeModeDelegate, bridgeErrorDelegate)
        // Bump the bridge instance counter after teardown.
        setBridgeInstance(bridgeInstanceDelegate, getBridgeInstance(bridgeInstanceDelegate) + 1)
    }
}
