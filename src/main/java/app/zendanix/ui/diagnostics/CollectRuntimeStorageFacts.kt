package app.zendanix.ui.diagnostics

import app.zendanix.diagnostics.RuntimeStorageFacts
import app.zendanix.runtime.RuntimeStorage

/**
 * Delegates directly to RuntimeStorageFacts.collect, without caching or switching threads.
 */
internal fun collectRuntimeStorageFacts(storage: RuntimeStorage): RuntimeStorageFacts =
    RuntimeStorageFacts.collect(storage)
