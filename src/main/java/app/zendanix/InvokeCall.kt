/*
 * Calls the given function once and returns the explorer state it produces.
 */
package app.zendanix

import app.zendanix.files.ExplorerCore

internal suspend fun invokeCall(
    call: () -> ExplorerCore.State,
    ): ExplorerCore.State = call()
