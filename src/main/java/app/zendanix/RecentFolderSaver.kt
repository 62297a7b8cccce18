package app.zendanix

import app.zendanix.files.AreaId
import app.zendanix.files.AreaPath

import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves the current area and path as the recent-folder record whenever both
 * are known; otherwise nothing is saved.
 */
internal class RecentFolderSaver(
    private val vm: FilesViewModel,
) : FlowCollector<Pair<AreaId?, AreaPath?>> {
    override suspend fun emit(value: Pair<AreaId?, AreaPath?>) {
        val (areaId, path) = value
        // A half-known location is skipped entirely, so the saved record is never overwritten with
        // partial data.
        if (areaId == null || path == null) return
        // The kind is saved by enum name, so renaming an AreaKind constant changes stored values.
        vm.settingsRepository.setRecentFolderRecord(
            areaKind = areaId.kind.name,
            areaKey = areaId.key,
            path = path.value,
        )
    }
}
