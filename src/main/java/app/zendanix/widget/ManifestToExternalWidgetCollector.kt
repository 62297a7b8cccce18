/*
 * Wraps a downstream collector and forwards each manifest list as ExternalWidgetApplication
 * objects in the same order. An empty list forwards an empty list.
 */
package app.zendanix.widget

import app.zendanix.widget.external.ExternalWidgetApplication
import app.zendanix.widget.external.WidgetManifest
import kotlinx.coroutines.flow.FlowCollector

class ManifestToExternalWidgetCollector(
    private val collector: FlowCollector<List<ExternalWidgetApplication>>
) : FlowCollector<List<WidgetManifest>> {
    override suspend fun emit(manifests: List<WidgetManifest>) {
        val list = manifests.map { ExternalWidgetApplication(it) }
        collector.emit(list)
    }
}
