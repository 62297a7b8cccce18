/*
 * Exposes a flow of plugin install lists as home application lists. Each collect runs the source
 * and converts every emission through PluginInstallToHomeCollector.
 */
package app.zendanix.widget

import app.zendanix.widget.external.PluginInstall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PluginInstallToHomeFlow(
    private val source: Flow<List<PluginInstall>>,
    private val viewModel: HomeApplicationViewModel
) : Flow<List<HomeApplication>> {
    override suspend fun collect(collector: FlowCollector<List<HomeApplication>>) {
        source.collect(PluginInstallToHomeCollector(collector, viewModel))
    }
}
