/*
 * Passes each emitted set of revoked ids on to the plugin host's updateRevocations.
 */
package app.zendanix.widget

import kotlinx.coroutines.flow.FlowCollector

internal class RevocationCollector(
    private val viewModel: HomeApplicationViewModel
) : FlowCollector<Set<String>> {
    override suspend fun emit(revoked: Set<String>) {
        viewModel.pluginHost.updateRevocations(revoked)
    }
}
