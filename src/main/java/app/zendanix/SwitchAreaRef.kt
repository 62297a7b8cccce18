/*
 * Passes each AreaId unchanged to the files view model's switchArea.
 */
package app.zendanix

import app.zendanix.files.AreaId

internal class SwitchAreaRef(private val viewModel: FilesViewModel) : (AreaId) -> Unit {
    override fun invoke(areaId: AreaId) = viewModel.switchArea(areaId)
}
