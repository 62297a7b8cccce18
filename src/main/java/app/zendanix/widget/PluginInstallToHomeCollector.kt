/*
 * Maps each install list through the view model's plugin host into home applications. It drops
 * installs the host returns null for, then forwards the rest in order.
 */
package app.zendanix.widget

import app.zendanix.widget.external.PluginInstall
import kotlinx.coroutines.flow.FlowCollector

class PluginInstallToHomeCollector(
    private val collector: FlowCollector<List<HomeApplication>>,
    private val viewModel: HomeApplicationViewModel
) : FlowCollector<List<PluginInstall>> {
    override suspend fun emit(installs: List<PluginInstall>) {
        val list = installs.map { viewModel.pluginHost.widget(it) }.filterNotNull()
        collector.emit(list)
    }
}
