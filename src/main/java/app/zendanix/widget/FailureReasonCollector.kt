/*
 * Turns each emitted install list into an id-to-failure-reason map using the model's plugin host,
 * then forwards that map downstream.
 */
package app.zendanix.widget

import app.zendanix.widget.external.PluginInstall

import kotlinx.coroutines.flow.FlowCollector

/** The capturing inner collector for [FailureReasonFlow]. */
internal class FailureReasonCollector(
    private val collector: FlowCollector<Map<String, String>>,
    private val model: HomeApplicationViewModel,
) : FlowCollector<List<PluginInstall>> {
    override suspend fun emit(value: List<PluginInstall>) {
        // Installs with a null reason are skipped, and a duplicate id keeps the last reason.
        val reasons = value.mapNotNull { install ->
            model.pluginHost.failureReason(install)?.let { install.id to it }
        }.toMap()
        collector.emit(reasons)
    }
}
