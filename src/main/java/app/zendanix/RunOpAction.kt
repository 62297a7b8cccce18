package app.zendanix

import app.zendanix.files.ExplorerOps

/**
 * Outcome-reporting wrapper every mutation runs through: stage loading, run
 * the op, publish the outcome notice (seq-bumped), refresh. The per-op
 * transfer model is raised and cleared here. The op body runs under
 * `try`/`catch` so a throw mid-op still leaves the refresh run and the
 * transfer model cleared.
 */
internal class RunOpAction(
    private val model: FilesViewModel,
    private val transfer: FilesViewModel.TransferSpec?,
    private val op: () -> ExplorerOps.OpOutcome?,
) {
    operator fun invoke() {
        // Loading is staged before the transfer is published, so both show while the op runs.
        model._state.value = model.core.stageLoading()
        transfer?.let { model.publishTransfer(it) }
        // Catches Throwable, errors included; when the message is null the class name is used.
        val outcome = try {
            op()
        } catch (t: Throwable) {
            // Surface a mid-op failure as an error notice rather
            // than letting it escape with the refresh unrun.
            ExplorerOps.OpOutcome.fail("The operation could not run: ${t.message ?: t.javaClass.simpleName}")
        } finally {
            // Clear the transfer model however the op ended —
            // success, failure, or a throw.
            if (transfer != null) {
                // Cancel the sampler before nulling the model; in the reverse order a
                // still-running sample could set it again.
                model.transferSampler?.cancel()
                model._transfer.value = null
            }
        }
        // A null outcome posts no notice; only the refresh follows.
        outcome?.let {
            model.notify(it.message, !it.success)
        }
        // The refresh runs after success, failure and a caught throw alike.
        model._state.value = model.core.refresh()
    }
}
