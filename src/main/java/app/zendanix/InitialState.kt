/*
 * Suspending FilesViewModel extension that returns the explorer core's initial state.
 */
package app.zendanix

import app.zendanix.files.ExplorerCore

internal suspend fun FilesViewModel.initialState(): ExplorerCore.State = core.initial()
