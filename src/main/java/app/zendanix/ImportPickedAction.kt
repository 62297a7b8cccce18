package app.zendanix


// Imports the picked URIs into the folder currently being browsed.
internal class ImportPickedAction(
    private val model: FilesViewModel,
    private val uriStrings: List<String>,
) {
    /**
     * Importing needs an open area and path, and the area must still be registered, otherwise the
     * files have nowhere to land.
     */
    fun run() {
        val id = model._state.value.areaId
        val path = model._state.value.path
        if (id != null && path != null && model.areaById[id] != null) {
            model.runOp { model.importPass(uriStrings, id, 0, emptyList()) }
        } else {
            // notify numbers every notice, so it gets a distinct seq even when the text repeats.
            model.notify("Open a folder first — the import lands in the folder you are browsing.", true)
        }
    }
}
