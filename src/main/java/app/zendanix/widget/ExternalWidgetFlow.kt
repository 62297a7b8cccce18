/*
 * Turns each list of widget manifests from the source into a list of ExternalWidgetApplication,
 * one per manifest. It does this by wrapping the downstream collector in
 * ManifestToExternalWidgetCollector.
 */
package app.zendanix.widget

import app.zendanix.widget.external.ExternalWidgetApplication
import app.zendanix.widget.external.WidgetManifest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ExternalWidgetFlow(
    private val source: Flow<List<WidgetManifest>>
) : Flow<List<ExternalWidgetApplication>> {
    override suspend fun collect(collector: FlowCollector<List<ExternalWidgetApplication>>) {
        // Each collect starts a new collection of the source.
        source.collect(ManifestToExternalWidgetCollector(collector))
    }
}
