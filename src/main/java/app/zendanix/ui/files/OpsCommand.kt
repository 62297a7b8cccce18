/*
 * Immutable descriptions of the file operations the UI can request: import, single and multi
 * paste, zip compression and rename.
 */
package app.zendanix.ui.files

import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath
import app.zendanix.files.MultiSelectOps
import app.zendanix.files.PendingTransfer

/**
 * Sealed, so a when over these commands can be exhaustive with no else branch.
 */
sealed interface OpsCommand {
    /**
     * Defaults for rest, imported and failed let a single import be built from the first four
     * fields alone.
     */
    data class ImportFile(
        val uriString: String,
        val targetAreaId: AreaId,
        val target: AreaPath,
        val name: String,
        val rest: List<String> = emptyList(),
        val imported: Int = 0,
        val failed: List<String> = emptyList(),
    ) : OpsCommand

    data class Paste(
        val pending: PendingTransfer,
        val targetAreaId: AreaId,
        val target: AreaPath,
    ) : OpsCommand

    /**
     * Keeps the transfer in hand apart from the rest list, with done holding the outcome so far.
     */
    data class PasteMulti(
        val current: PendingTransfer,
        val target: AreaPath,
        val targetDir: AreaPath,
        val targetAreaId: AreaId,
        val rest: List<PendingTransfer>,
        val done: MultiSelectOps.MultiOutcome,
    ) : OpsCommand

    data class CompressZip(
        val areaId: AreaId,
        val targetDir: AreaPath,
        val sources: List<AreaPath>,
        val target: AreaPath,
    ) : OpsCommand

    data class Rename(
        val areaId: AreaId,
        val path: AreaPath,
        val newName: String,
    ) : OpsCommand
}
