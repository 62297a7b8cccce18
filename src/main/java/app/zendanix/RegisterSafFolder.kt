package app.zendanix

import android.app.Application

import app.zendanix.files.ExplorerCore
import app.zendanix.files.PathSafety
import app.zendanix.files.StorageAreas
import app.zendanix.files.saf.AndroidDocumentArea
import app.zendanix.files.saf.SafFolderInfo
import app.zendanix.files.saf.SafFolderState

internal suspend fun FilesViewModel.registerSafFolder(
    uriString: String,
    application: Application,
) {
    // The area id comes from the URI alone, which lets a re-registered folder's old area be found
    // and removed.
    val areaId = AndroidDocumentArea.areaIdFor(uriString)
    val existing = _safFolders.value.find { it.uri == uriString }
    // A folder that is already registered gets its old area replaced.
    if (existing != null) {
        areaById.remove(areaId)
        _state.value = core.removeArea(areaId)
    }
    // Re-registration keeps the earlier label; a new folder passes null as display name.
    val area = StorageAreas.safTree(
        context = application,
        uriString = uriString,
        displayName = existing?.label,
        onRevoked = { markSafRevoked(uriString) },
    )
    _state.value = core.addArea(
        ExplorerCore.AreaHandle(
            area = area,
            initialPath = PathSafety.validatePath("/")!!,
            entryDisplayName = area.displayName,
        ),
    )
    areaById[area.id] = area
    // Drops any old entry for this URI before appending, so each URI is listed once, last.
    _safFolders.value = _safFolders.value
        .filterNot { it.uri == uriString } +
        SafFolderInfo(
            uri = uriString,
            label = area.displayName,
            state = if (area.startsAvailable) SafFolderState.AVAILABLE else SafFolderState.REVOKED,
        )
    // A folder that is not accessible yet is still added, marked revoked,
    // and the user is told to reconnect it.
    if (!area.startsAvailable) {
        // notify numbers every notice, so repeated warnings with identical text still get distinct
        // sequence numbers.
        notify("⚠️ Access to \"${area.displayName}\" is not working yet — try Reconnect.", true)
    }
}
