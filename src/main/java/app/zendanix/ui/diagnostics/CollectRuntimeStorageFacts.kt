package app.zendanix.ui.diagnostics

import app.zendanix.runtime.RuntimeStorage
import app.zendanix.widget.storage.RuntimeFacts

/**
 * Delegates directly to RuntimeFacts.collect, without caching or switching threads.
 */
internal fun collectRuntimeStorageFacts(storage: RuntimeStorage): RuntimeFacts =
    RuntimeFacts.collect(storage)
