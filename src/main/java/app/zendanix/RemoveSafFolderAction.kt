/*
 * Removes a folder by dropping its area lookup, then publishing the core's updated state and the
 * folder list without it.
 */
package app.zendanix

import app.zendanix.files.AreaId

internal class RemoveSafFolderAction(
    private val model: FilesViewModel,
    private val id: AreaId,
    private val uriString: String,
) {
    operator fun invoke() {
        model.areaById.remove(id)
        model._state.value = model.core.removeArea(id)
        // filterNot drops every entry with this URI, duplicates included.
        model._safFolders.value = model._safFolders.value.filterNot { it.uri == uriString }
    }
}
