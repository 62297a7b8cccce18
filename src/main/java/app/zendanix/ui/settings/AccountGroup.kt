package app.zendanix.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.commercial.CommercialGateViewModel
import app.zendanix.commercial.GateState
import app.zendanix.commercial.GateText
import app.zendanix.commercial.LicenseStatus
import app.zendanix.ui.system.SettingsGroup
import app.zendanix.ui.system.SettingsNavRow
import app.zendanix.ui.system.SettingsRowDivider

/**
 * The app-wide "Account + licence" group: the signed-in Google account (with a sign-out action) and
 * the licence row — the trial / paid state via [GateText.licenseSummary], plus **Buy the full
 * version** that starts the purchase flow when the user can still buy. The state it renders comes
 * from [LicenseStatus], and the actions go through the `CommercialGateViewModel`.
 *
 * The app version rides on the licence row's headline (e.g. "ZendaNix 1.0.10 · Free trial").
 */
@Composable
internal fun AccountGroup() {
    // Scoped to the nearest ViewModelStoreOwner, so purchase and sign-out share one model with the
    // rest of that screen.
    val model: CommercialGateViewModel = viewModel()
    val context = LocalContext.current
    val state by LicenseStatus.state.collectAsStateWithLifecycle()
    val profile by LicenseStatus.profile.collectAsStateWithLifecycle()
    // The time is in epoch seconds and is read on each recomposition, so the licence text does not
    // tick on its own.
    val now = System.currentTimeMillis() / 1000
    val license = GateText.licenseSummary(state, now)
    // Both SignedOut and Unconfigured count as not signed in. This hides the account details and
    // the sign-out row.
    val signedIn = state != GateState.SignedOut && state != GateState.Unconfigured

    SettingsGroup(title = "Account") {
        // The profile may still be null while signed in, so the headline falls back to generic
        // labels.
        SettingsNavRow(
            icon = Icons.Outlined.AccountCircle,
            title = if (signedIn) profile?.email ?: "Signed in" else "Not signed in",
            subtitle = if (signedIn) profile?.name ?: "Google account" else "Sign in from the welcome screen",
            onClick = {},
        )
        SettingsRowDivider()
        SettingsNavRow(
            icon = Icons.Outlined.WorkspacePremium,
            title = "ZendaNix 1.0.10 · ${license.headline}",
            subtitle = license.detail,
            // The purchase action lives in the separate row below; this one reports licence status.
            onClick = {},
        )
        // Buy the full version — shown whenever the licence summary says the user can still buy.
        if (license.canBuy) {
            SettingsRowDivider()
            SettingsNavRow(
                icon = Icons.Outlined.ShoppingCart,
                title = "Buy the full version",
                subtitle = if ("€7.99".isNotBlank()) {
                    "€7.99 · one payment, no subscription"
                } else {
                    "One payment, no subscription"
                },
                onClick = { model.purchase(context) },
            )
        }
        // Sign-out is offered under the same signedIn rule that picks the account headline.
        if (signedIn) {
            SettingsRowDivider()
            SettingsNavRow(
                icon = Icons.Outlined.PowerSettingsNew,
                title = "Sign out",
                subtitle = "You can sign back in any time",
                onClick = { model.signOut() },
            )
        }
    }
}
