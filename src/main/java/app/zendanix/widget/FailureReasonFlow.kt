package app.zendanix.widget

import app.zendanix.widget.external.PluginInstall

import kotlinx.coroutines.flow.FlowCollector

/**
 * The install id → failure reason map, re-derived for every `List<PluginInstall>` emission
 * via the plugin host's `failureReason`; installs without a failure are left out.
 */
internal class FailureReasonFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<PluginInstall>>,
    private val model: HomeApplicationViewModel,
) : kotlinx.coroutines.flow.Flow<Map<String, String>> {

    /**
     * Cold flow: every collect starts its own upstream collection and collector, so reasons are
     * re-derived per collector with no shared cache.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(FailureReasonCollector(collector, model))
    }
}
