package app.zendanix

import android.app.Application

import app.zendanix.files.AreaKind
import app.zendanix.files.ExplorerCore
import app.zendanix.files.PathSafety
import app.zendanix.files.StorageAreas

/**
 * Adds the pinned "Linux" area and switches to it, unless a guest area is
 * already present or the guest filesystem is not available.
 */
internal suspend fun FilesViewModel.loadGuestArea(application: Application) {
    // Checked by kind, not id, so this never adds a second guest area.
    if (areaById.keys.any { it.kind == AreaKind.GUEST_LINUX }) return
    // No guest filesystem means no change, and _guestUnavailable keeps its value.
    val area = StorageAreas.guest(application) ?: return
    areaById[area.id] = area
    // The result here is discarded; the state published is the one from switchArea.
    core.addArea(
        handle = ExplorerCore.AreaHandle(
            area = area,
            initialPath = PathSafety.validatePath("/root")!!,
            entryDisplayName = "Linux",
        ),
        pinned = true,
    )
    _state.value = core.switchArea(area.id)
    // Once cleared, later READY states no longer trigger attachGuestArea.
    _guestUnavailable.value = false
}
