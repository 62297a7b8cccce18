package app.zendanix

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.commercial.BrowserSignIn
import app.zendanix.commercial.CommercialGateHost
import app.zendanix.companion.CompanionWebHost
import app.zendanix.gui.DesktopKeyboard
import app.zendanix.notifications.NotificationRoute
import app.zendanix.ui.brand.BootGate
import app.zendanix.ui.brand.BootScreen
import app.zendanix.ui.theme.ZendaNixTheme

/**
 * Hosts the whole Compose tree. It routes notification and browser sign-in intents and hands key
 * events to DesktopKeyboard first.
 */
class MainActivity : ComponentActivity() {
    /**
     * Session id requested by a notification tap. Observed by
     * [ZendaNixRoot], which switches to that session. Set from
     * [onCreate]/[onNewIntent]; cleared once the session screen consumes it.
     */
    private var pendingSessionTarget by mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the status and navigation bars.
        enableEdgeToEdge()
        // Runs on every create, recreation included, because pendingSessionTarget is a plain field
        // that starts null in each new activity instance and is only restored by re-reading the
        // intent.
        handleNotificationIntent(intent)
        if (savedInstanceState == null) {
            // Only a fresh launch handles a sign-in callback carried by the
            // launch intent; a recreated activity would otherwise deliver the
            // same callback a second time.
            handleBrowserSignInIntent(intent)
            handleInstallStatusIntent(intent)
        }
        // Never auto-open the keyboard: `stateAlwaysHidden` tells the system
        // the IME is not shown when the window receives input focus. The user
        // explicitly taps the terminal to bring the keyboard up.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
        )
        // With FLAG_ALT_FOCUSABLE_IM on a focusable window, the window behaves
        // as if it does not need to interact with the current input method.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        )
        // Explicitly dismiss the IME on start. Hiding is a no-op when no
        // keyboard is open; this only ever keeps the IME closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The safe call skips this when no insets controller is available. Below API 30, only
            // the soft input mode and flag above keep the IME closed at start.
            window.insetsController?.hide(WindowInsets.Type.ime())
        }
        setContent {
            // Show the brand intro until the app's first frames have been
            // drawn, unless it has already been played. The settings/state
            // collection below still runs under the overlay, so the theme is
            // resolved the instant it lifts.
            var bootPending by remember { mutableStateOf(!BootGate.played) }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Settings are collected outside the gate so the theme applies to the gate itself
                // as well as the app.
                val settingsViewModel: SettingsViewModel = viewModel()
                val themeName by settingsViewModel.theme.collectAsStateWithLifecycle()
                val themeMode by settingsViewModel.themeMode.collectAsStateWithLifecycle()
                val dynamicColor by settingsViewModel.dynamicColor.collectAsStateWithLifecycle()
                val textScalePercent by settingsViewModel.textScalePercent.collectAsStateWithLifecycle()
                val defaultFontSize by settingsViewModel.defaultFontSize.collectAsStateWithLifecycle()
                val appearanceMotion by settingsViewModel.appearanceMotion.collectAsStateWithLifecycle()
                val activeCustomTheme by settingsViewModel.activeCustomTheme.collectAsStateWithLifecycle()
                ZendaNixTheme(
                    themeName = themeName,
                    mode = themeMode,
                    dynamicColor = dynamicColor,
                    textScale = textScalePercent / 100f,
                    customTheme = activeCustomTheme,
                    animated = appearanceMotion,
                ) {
                    // Licence/trial gate wrapping the whole app.
                    CommercialGateHost {
                        // Sits inside the gate's content lambda, so this view model is only
                        // obtained once CommercialGateHost composes that content.
                        val terminalViewModel: TerminalViewModel = viewModel()
                        ZendaNixRoot(
                            viewModel = terminalViewModel,
                            settingsViewModel = settingsViewModel,
                            defaultFontSize = defaultFontSize,
                            pendingSessionTarget = pendingSessionTarget,
                            onSessionTargetConsumed = { pendingSessionTarget = null },
                        )
                    }
                }

                // Flip once the first frames have landed so the overlay lifts
                // into a real app. LaunchedEffect(Unit) runs only on first
                // entry.
                var appReady by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    // Defer past two frames: by then Compose has committed and
                    // laid out the tree, so BootScreen fading over it reads as
                    // reveal-from-logo rather than pop-in.
                    withFrameNanos { }
                    withFrameNanos { }
                    // appReady stays false until the second frame has passed, and BootScreen
                    // receives that value.
                    appReady = true
                }
                // BootScreen is the last child of the Box, so it draws over the app content. Its
                // callback drops it from composition. bootPending lives in remember, so a
                // recreated activity re-derives it from BootGate.played.
                if (bootPending) {
                    BootScreen(appReady = appReady) { bootPending = false }
                }
            }
        }
    }

    /**
     * Gives [DesktopKeyboard] the first look at every key event; anything it
     * does not handle goes through normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true consumes the event, so super never sees keys that DesktopKeyboard
        // handled.
        if (DesktopKeyboard.dispatch(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
        // Unlike onCreate there is no recreation guard here, since each call delivers a new intent
        // rather than a redelivered launch intent.
        handleBrowserSignInIntent(intent)
        handleInstallStatusIntent(intent)
    }

    /**
     * The package installer's status for the update session UpdateInstaller committed: a pending
     * user action starts the confirmation it carries; a failure is shown.
     */
    private fun handleInstallStatusIntent(intent: Intent?) {
        if (intent?.hasExtra(PackageInstaller.EXTRA_STATUS) != true) return
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let(::installConfirmation)?.let(::startActivity)
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                Toast.makeText(this, "The update was not installed: $message", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The confirmation intent without a selector or URI grant flags, or null when it resolves to
     * one of this app's own activities.
     */
    private fun installConfirmation(confirm: Intent): Intent? {
        confirm.selector = null
        confirm.flags = confirm.flags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            ).inv()
        return confirm.takeIf { it.resolveActivity(packageManager)?.packageName != packageName }
    }

    /**
     * A browser sign-in completion arriving as a VIEW intent. A recognised
     * callback is handed to the singleton [BrowserSignIn].
     */
    private fun handleBrowserSignInIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) {
            // Only a non-null parse result is delivered, so VIEW intents that are not sign-in
            // callbacks are ignored.
            BrowserSignIn.parse(intent.data)?.let(BrowserSignIn::deliver)
        }
    }

    private fun handleNotificationIntent(intent: Intent?) {
        when (val route = NotificationRoute.fromIntent(intent)) {
            null -> Unit // not a notification launch — ignore.
            is NotificationRoute.OpenApp -> {
                // The notification's only job is to bring the app forward;
                // nothing further to drive.
                Log.d("ZendaNixNotif", "notification route: $route")
            }
            is NotificationRoute.OpenSession -> {
                Log.d("ZendaNixNotif", "notification route: session target ${route.sessionId}")
                // ZendaNixRoot reads this and opens that session.
                pendingSessionTarget = route.sessionId
            }
        }
    }

    /**
     * Under memory pressure, while companion WebView tabs are live, flushes
     * the cookie store to disk. Cookies are kept intact rather than cleared,
     * so memory recovery never turns into an unexpected sign-out.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Trim levels are ordered integers, so this also matches every level above
        // TRIM_MEMORY_RUNNING_LOW, including UI_HIDDEN and the background levels. CookieManager is
        // only touched while companion tabs are live.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && CompanionWebHost.hasLiveTabs()) {
            // Contain a synchronous WebView failure at this optional cleanup
            // rather than turning a recoverable trim into a crash.
            try {
                CookieManager.getInstance().flush()
            } catch (_: Throwable) {
                // No cookie flush this time.
            }
        }
    }
}
