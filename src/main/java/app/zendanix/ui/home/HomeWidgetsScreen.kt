/*
 * Lists the cards on Home and the apps that could be added, and turns every tap into a callback;
 * the screen holds no state of its own. Each render resolves the Home ids against the built-ins
 * and `externalApps`. It then derives the "Available" list as the apps whose ids are not in
 * `appIds`. After the caller updates `appIds`, a card moves between the two groups on the next
 * recomposition.
 */
package app.zendanix.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.widget.HomeApplication
import app.zendanix.widget.HomeApplications
import app.zendanix.widget.IconAction

/**
 * Settings → Home applications (the root's "homeWidgets" screen): the cards on Home in order,
 * with move up, move down and remove; the built-in and installed apps not on Home, with add; and
 * restoring the default set. Every change goes to HomeApplicationViewModel through the callbacks.
 */
@Composable
fun HomeWidgetsScreen(
    appIds: List<String>,
    externalApps: List<HomeApplication>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
    onRestoreDefault: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenDiscover: () -> Unit = {},
) {
    MidnightPageScaffold(title = "Home applications", onBack = onBack, modifier = modifier) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SettingsGroup("On Home") {
                // An empty `appIds` shows only this note. The loop below draws nothing, so the
                // group is never left blank.
                if (appIds.isEmpty()) MidnightNote("No cards on Home.", Modifier.padding(12.dp))
                appIds.forEachIndexed { index, id ->
                    if (index > 0) SettingsRowDivider()
                    // Any result other than `Found` gives a null `app`. The row then falls back to
                    // "Missing application" with the raw id as its subtitle, and the move and
                    // remove actions still work on that id.
                    val app = (HomeApplications.resolve(id, externalApps) as? HomeApplications.Resolved.Found)?.application
                    AppRow(app?.spec?.name ?: "Missing application", app?.spec?.description ?: id) {
                        // The first card gets no up arrow and the last gets no down arrow. With
                        // one card, only remove is shown.
                        if (index > 0) IconAction(Icons.Outlined.KeyboardArrowUp, "Move ${app?.spec?.name ?: id} up", { onMoveUp(id) })
                        if (index < appIds.lastIndex) IconAction(Icons.Outlined.KeyboardArrowDown, "Move ${app?.spec?.name ?: id} down", { onMoveDown(id) })
                        IconAction(Icons.Outlined.Close, "Remove ${app?.spec?.name ?: id}", { onRemove(id) }, tint = HomeTokens.danger)
                    }
                }
            }
            // Built-ins come first, so when an external app reuses a built-in id, `distinctBy`
            // keeps the built-in. For example, built-ins [a, b] plus external [b, c] with `appIds`
            // [a] give [b (built-in), c].
            val available = (HomeApplications.builtIns + externalApps).distinctBy { it.spec.id }.filter { it.spec.id !in appIds }
            // The whole "Available" group is left out when every app is already on Home.
            if (available.isNotEmpty()) {
                SettingsGroup("Available") {
                    available.forEachIndexed { index, app ->
                        if (index > 0) SettingsRowDivider()
                        AppRow(app.spec.name, app.spec.description) {
                            IconAction(Icons.Outlined.Add, "Add ${app.spec.name}", { onAdd(app.spec.id) })
                        }
                    }
                }
            }
            MidnightQuietButton("Restore default", onRestoreDefault, Modifier.padding(vertical = 16.dp))
            MidnightQuietButton("Discover widgets", onOpenDiscover)
        }
    }
}

/**
 * The text column takes `weight(1f)`, so it fills the width left over after the actions and keeps
 * the icons at the right edge. Long descriptions stop at two lines with an ellipsis.
 */
@Composable
private fun AppRow(title: String, subtitle: String, actions: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = HomeTokens.textPrimary, fontSize = 15.sp)
            Text(subtitle, color = HomeTokens.textDim, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}
