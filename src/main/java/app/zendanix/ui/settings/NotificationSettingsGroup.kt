/*
 * Renders the notification section of settings. It holds a navigation row handed to the caller,
 * six switches bound to the alert preferences, and a row that opens the system's per-app
 * notification screen. The switches take their checked state from the observed settings state.
 * Each change goes through the local update helper, which builds a changed copy of the alerts and
 * saves it. Sound, vibration and pop-up behaviour are left to the platform rather than stored
 * here.
 */
package app.zendanix.ui.settings

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.material.icons.outlined.RemoveRedEye
import androidx.compose.material.icons.outlined.Reply
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.zendanix.notifications.NotificationSettings
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsNavRow
import app.zendanix.ui.system.SettingsRowDivider
import app.zendanix.ui.system.SettingsToggleRow

@Composable
fun NotificationSettingsGroup(
    onOpenAgentNotifications: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured once and used both for saving and for launching the system settings screen; the
    // click lambdas below close over it.
    val context = LocalContext.current
    // Recomposes whenever the settings state emits, so each switch shows the last published value
    // rather than a local copy.
    val alerts by NotificationSettings.state.collectAsState()

    /** Persists one field change to [NotificationSettings]. */
    fun update(transform: (NotificationSettings.Alerts) -> NotificationSettings.Alerts) {
        // The transform is applied to NotificationSettings.current, read at click time, not to the
        // alerts value captured by this composition. The copy therefore starts from whatever is
        // current when the switch fires.
        NotificationSettings.save(context, transform(NotificationSettings.current))
    }

    SettingsGroup(title = "Notifications") {
        // The caller's modifier goes on the inner Column, not on SettingsGroup, so it shapes only
        // the rows beneath the group title.
        Column(modifier = modifier) {
            // Navigation is left entirely to the caller through onOpenAgentNotifications; this row
            // keeps no state of its own.
            SettingsNavRow(
                icon = Icons.Outlined.SmartToy,
                title = "Agent notifications",
                subtitle = "One-tap setup for Claude Code, Codex and ZCode",
                onClick = onOpenAgentNotifications,
            )
            SettingsRowDivider()
            // Each switch changes exactly one field through copy and keeps the rest. For example,
            // switching this off saves the current alerts with permission = false and every other
            // flag unchanged.
            SettingsToggleRow(
                icon = Icons.Outlined.Shield,
                title = "Permission requests",
                description = "When an agent asks to run a tool or change a file",
                checked = alerts.permission,
                onCheckedChange = { update { a -> a.copy(permission = it) } },
            )
            SettingsRowDivider()
            SettingsToggleRow(
                icon = Icons.Outlined.QuestionAnswer,
                title = "Needs your input",
                description = "When an agent is waiting for you to answer",
                checked = alerts.input,
                onCheckedChange = { update { a -> a.copy(input = it) } },
            )
            SettingsRowDivider()
            SettingsToggleRow(
                icon = Icons.Outlined.CheckCircle,
                title = "Agent replies",
                description = "When an agent ends its turn or announces something",
                checked = alerts.turn,
                onCheckedChange = { update { a -> a.copy(turn = it) } },
            )
            SettingsRowDivider()
            SettingsToggleRow(
                icon = Icons.Outlined.RemoveRedEye,
                title = "Quiet while I'm looking",
                description = "No alert for the terminal that is on screen",
                checked = alerts.suppressWhenViewing,
                onCheckedChange = { update { a -> a.copy(suppressWhenViewing = it) } },
            )
            SettingsRowDivider()
            SettingsToggleRow(
                icon = Icons.Outlined.Reply,
                title = "Reply from the notification",
                description = "Type into the terminal without opening the app",
                checked = alerts.inlineReply,
                onCheckedChange = { update { a -> a.copy(inlineReply = it) } },
            )
            SettingsRowDivider()
            SettingsToggleRow(
                icon = Icons.Outlined.Lock,
                title = "Show details on lock screen",
                description = "Terminal names and agent messages stay hidden when off",
                checked = alerts.lockScreenDetails,
                onCheckedChange = { update { a -> a.copy(lockScreenDetails = it) } },
            )
            SettingsRowDivider()
            // ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE set to this package name
            // opens the platform's notification page for this app. FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work even when LocalContext is not an Activity.
            SettingsNavRow(
                icon = Icons.Outlined.Notifications,
                title = "Sound, vibration & pop-up",
                subtitle = "Open Android's ZendaNix notification settings",
                onClick = {
                    context.startActivity(
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(
                                android.provider.Settings.EXTRA_APP_PACKAGE,
                                context.packageName,
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
            )
        }
    }
}
