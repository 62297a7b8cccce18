/*
 * Renders the About settings section, with an update row whose subtitle and tap action follow the
 * live update state, then two informational rows. The controller's state flow is collected with
 * lifecycle awareness and unwrapped to a plain value, which feeds both the subtitle text and the
 * click handler.
 */
package app.zendanix.ui.settings

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsNavRow
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.update.UpdateController
import app.zendanix.update.updateStatusText

/**
 * About group:
 *
 * - Check for updates (live status from [UpdateController])
 * - App version row
 * - Credits row
 */
@Composable
fun AccountUpdatesGroup(
) {
  val context = LocalContext.current
  // Live update state from the process-wide controller.
  val updateState = UpdateController.state.collectAsStateWithLifecycle()
  // Reading the value during composition subscribes this group to it, so each new update state
  // recomposes the rows.
  val state = accountUpdatesGroupState(updateState)
  SettingsGroup(title = "About") {
    SettingsNavRow(
      icon = Icons.Outlined.SystemUpdate,
      title = "Check for updates",
      subtitle = updateStatusText(state),
      onClick = remember(state, context) {
        {
          // The handler is remembered keyed on state, so it is rebuilt on change instead of acting
          // on a stale state.
          onAccountUpdateClick(context, state)
        }
      },
    )
    SettingsRowDivider()
    // The empty handler is remembered, so recompositions pass the same instance and tapping does
    // nothing.
    SettingsNavRow(
      icon = Icons.Outlined.Info,
      title = "ZendaNix 1.0.10",
      subtitle = "Your version",
      onClick = remember { {} },
    )
    SettingsRowDivider()
    SettingsNavRow(
      icon = Icons.Outlined.Person,
      title = "Jordan Ellis",
      subtitle = "Founder and developer of ZendaNix",
      onClick = remember { {} },
    )
  }
}

// Installs a pending update if one is available, otherwise checks for one now.
private fun onAccountUpdateClick(context: Context, state: UpdateController.Ui) {
  // Any state other than Available, including an ongoing check, starts a new check.
  if (state is UpdateController.Ui.Available) {
    UpdateController.install(context)
  } else {
    UpdateController.checkNow(context = context)
  }
}

private fun accountUpdatesGroupState(state: State<UpdateController.Ui>): UpdateController.Ui = state.value
