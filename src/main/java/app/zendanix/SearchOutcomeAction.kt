/*
 * Searches the whole area from the validated root path, passing a check that turns true once
 * model.searchGen no longer equals gen.
 */
package app.zendanix

import app.zendanix.files.FileSearch
import app.zendanix.files.PathSafety
import app.zendanix.files.StorageArea

internal class SearchOutcomeAction(
    private val area: StorageArea,
    private val raw: String,
    private val model: FilesViewModel,
    private val gen: Long,
) {
    operator fun invoke(): FileSearch.SearchOutcome {
        val root = PathSafety.validatePath("/")!!
        return FileSearch.search(area, root, raw) { model.searchGen != gen }
    }
}
