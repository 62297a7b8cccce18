package app.zendanix.gui

import kotlin.math.roundToInt
import kotlin.math.sqrt

/** What the desktop screens show for the session's state, and the geometry between stage and guest. */
object DesktopPresentation {
    data class GuestSize(val width: Int, val height: Int)

    /** The guest size before the stage has one; the trackpad's defaults. */
    val DEFAULT_GUEST = GuestSize(1024, 640)

    data class TouchPoint(val x: Int, val y: Int)

    enum class StartRefusal { ALREADY_RUNNING, RUNTIME_MISSING }

    /** Why a start must not go ahead, or null when it may. A stop still draining counts as running. */
    fun startRefusal(
        phase: GuestDesktopSession.Phase,
        startInFlight: Boolean,
        runtimeReady: Boolean,
        stopInProgress: Boolean,
    ): StartRefusal? = when {
        startInFlight || stopInProgress || phase == GuestDesktopSession.Phase.Starting ||
            phase == GuestDesktopSession.Phase.Running -> StartRefusal.ALREADY_RUNNING
        !runtimeReady -> StartRefusal.RUNTIME_MISSING
        else -> null
    }

    enum class UiStatus { RUNTIME_MISSING, IDLE, STARTING, RUNNING, STOPPING, FAILED, ENDED }

    fun uiStatus(
        runtimeReady: Boolean,
        phase: GuestDesktopSession.Phase,
        startError: String?,
        stopInFlight: Boolean,
    ): UiStatus = when {
        stopInFlight -> UiStatus.STOPPING
        phase == GuestDesktopSession.Phase.Running -> UiStatus.RUNNING
        phase == GuestDesktopSession.Phase.Starting -> UiStatus.STARTING
        !runtimeReady -> UiStatus.RUNTIME_MISSING
        startError != null -> UiStatus.FAILED
        phase is GuestDesktopSession.Phase.Exited -> UiStatus.ENDED
        else -> UiStatus.IDLE
    }

    fun statusLabel(status: UiStatus): String = when (status) {
        UiStatus.RUNTIME_MISSING -> "Linux environment not installed"
        UiStatus.IDLE -> "Not running"
        UiStatus.STARTING -> "Starting"
        UiStatus.RUNNING -> "Running"
        UiStatus.STOPPING -> "Stopping"
        UiStatus.FAILED -> "Could not start"
        UiStatus.ENDED -> "Ended"
    }

    /**
     * The guest size for a stage of [widthPx]×[heightPx]: the stage's aspect at about
     * [DesktopResolution.pixels] pixels, never below 640×480.
     */
    fun guestSizeFor(widthPx: Int, heightPx: Int, resolution: DesktopResolution): GuestSize {
        if (widthPx <= 0 || heightPx <= 0) return DEFAULT_GUEST
        val aspect = widthPx.toDouble() / heightPx
        val height = sqrt(resolution.pixels / aspect)
        return GuestSize((height * aspect).roundToInt().coerceAtLeast(640), height.roundToInt().coerceAtLeast(480))
    }

    /** A point on the surface in guest pixels, clamped to the guest. */
    fun mapTouchToGuest(x: Float, y: Float, surfaceWidth: Int, surfaceHeight: Int, guestWidth: Int, guestHeight: Int): TouchPoint {
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return TouchPoint(0, 0)
        return TouchPoint(
            (x * guestWidth / surfaceWidth).toInt().coerceIn(0, guestWidth - 1),
            (y * guestHeight / surfaceHeight).toInt().coerceIn(0, guestHeight - 1),
        )
    }
}
