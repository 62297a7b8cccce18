package app.zendanix.widget.external

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zendanix.ui.home.HomeTokens
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppSpec
import app.zendanix.widget.HomeApplication

/** A Home app described by an installed [WidgetManifest]: its card shows the manifest's text. */
class ExternalWidgetApplication(val manifest: WidgetManifest) : HomeApplication() {
    override val spec = HomeAppSpec(manifest.id, manifest.name, manifest.summary)

    @Composable
    override fun Content(context: HomeAppContext) {
        Column {
            Text(manifest.name, color = HomeTokens.textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text("${manifest.version}${if (manifest.author.isNotEmpty()) " · ${manifest.author}" else ""}",
                color = HomeTokens.textDim, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            Text(manifest.summary, color = HomeTokens.textPrimary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
