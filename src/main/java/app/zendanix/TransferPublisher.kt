package app.zendanix

import app.zendanix.ui.files.TransferActivity

/**
 * Per-op transfer sampler body: while an op with a byte hook runs, sample
 * `probe` (bytes done so far) every 300 ms and publish the live activity.
 * Does nothing when the spec has no probe.
 */
internal class TransferPublisher(
    private val spec: FilesViewModel.TransferSpec,
    private val model: FilesViewModel,
) {
    suspend operator fun invoke() {
        val probe = spec.probe ?: return
        // The initial delay means an op that ends within 300 ms publishes no live activity.
        kotlinx.coroutines.delay(300L)
        // Loops until the coroutine is cancelled; the delay is where cancellation takes effect.
        while (true) {
            // A throwing probe reports 0 bytes instead of ending the sampler.
            val done = runCatching { probe() }.getOrDefault(0L)
            model._transfer.value = TransferActivity(spec.move, spec.label, done, spec.totalBytes)
            kotlinx.coroutines.delay(300L)
        }
    }
}
