/*
 * Suspending FilesViewModel extension that returns the state produced by the explorer core's
 * stageLoading.
 */
package app.zendanix

import app.zendanix.files.ExplorerCore

internal suspend fun FilesViewModel.stageLoadingState(): ExplorerCore.State = core.stageLoading()
