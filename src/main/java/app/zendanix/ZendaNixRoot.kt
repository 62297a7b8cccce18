package app.zendanix

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.clipboard.ClipboardAutoCapture
import app.zendanix.commercial.GateText
import app.zendanix.notifications.AgentRuntimeNotificationRouting
import app.zendanix.notifications.NotificationRoute
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.home.HomeScreen
import app.zendanix.ui.home.HomeWidgetsScreen
import app.zendanix.ui.home.HomeSession
import app.zendanix.ui.terminal.TerminalScreen
import app.zendanix.widget.HomeApplicationViewModel
import app.zendanix.widget.WidgetNav

/**
 * The root screen switch: Home, the terminal and Settings, with system Back returning Home. A
 * notification's session target is opened here once, then handed back through
 * [onSessionTargetConsumed].
 */
@Composable
fun ZendaNixRoot(
    viewModel: TerminalViewModel,
    settingsViewModel: SettingsViewModel,
    defaultFontSize: Int,
    pendingSessionTarget: Long?,
    onSessionTargetConsumed: () -> Unit,
) {
    var screen by rememberSaveable { mutableStateOf("home") }
    var maximizedAppId by rememberSaveable { mutableStateOf<String?>(null) }
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    val onscreenKeyboardEnabled by settingsViewModel.onscreenKeyboardEnabled.collectAsStateWithLifecycle()
    ClipboardAutoCapture()
    val homeViewModel: HomeApplicationViewModel = viewModel()
    val appIds by homeViewModel.homeAppIds.collectAsStateWithLifecycle()
    val externalApps by homeViewModel.externalApps.collectAsStateWithLifecycle()
    val pluginApps by homeViewModel.pluginApps.collectAsStateWithLifecycle()

    LaunchedEffect(pendingSessionTarget) {
        val target = pendingSessionTarget ?: return@LaunchedEffect
        val live = viewModel.sessions.value.map { it.id }.toSet()
        val resolution = AgentRuntimeNotificationRouting.resolve(NotificationRoute.OpenSession(target), live)
        if (resolution is AgentRuntimeNotificationRouting.Resolution.OpenSession) {
            viewModel.select(resolution.sessionId)
            maximizedAppId = null
            screen = "terminal"
        }
        onSessionTargetConsumed()
    }
    BackHandler(enabled = screen != "home") { screen = "home" }
    // Behind the gate: the runtime install starts by itself when it is absent or failed.
    val context = LocalContext.current
    LaunchedEffect(Unit) { RuntimeManager.autoInstall(context) }

    when (screen) {
        "terminal" -> TerminalScreen(
            viewModel = viewModel,
            defaultFontSize = defaultFontSize,
            onscreenKeyboardEnabled = onscreenKeyboardEnabled,
        )
        "settings" -> SettingsScreen(settingsViewModel = settingsViewModel, onBack = { screen = "home" })
        "homeWidgets" -> HomeWidgetsScreen(
            appIds = appIds,
            externalApps = externalApps + pluginApps,
            onAdd = homeViewModel::add,
            onRemove = homeViewModel::remove,
            onMoveUp = homeViewModel::moveUp,
            onMoveDown = homeViewModel::moveDown,
            onRestoreDefault = homeViewModel::restoreDefault,
            onBack = { screen = "home" },
        )
        else -> {
            val selectedAppId by homeViewModel.selectedAppId.collectAsStateWithLifecycle()
            val cardSize by settingsViewModel.cardSize.collectAsStateWithLifecycle()
            val cardScaleOverride by settingsViewModel.cardScaleOverride.collectAsStateWithLifecycle()
            val runtimeState by RuntimeManager.state.collectAsStateWithLifecycle()
            val runtimeEvent by RuntimeManager.lastEvent.collectAsStateWithLifecycle()
            // The setup line shows until READY, and READY itself when Home saw the setup.
            val setupAtStart = remember { RuntimeManager.state.value != RuntimeState.READY }
            val launchError by viewModel.launchError.collectAsStateWithLifecycle()
            val dismissLaunchError = remember(viewModel) { DismissLaunchErrorRef(viewModel) }
            val nav = remember(viewModel) {
                object : WidgetNav {
                    override fun openTerminal() {
                        if (viewModel.openTerminal()) {
                            maximizedAppId = null
                            screen = "terminal"
                        }
                    }

                    override fun openTerminalWith(text: String) {
                        if (viewModel.openTerminal()) {
                            viewModel.typeIntoTerminal(text)
                            maximizedAppId = null
                            screen = "terminal"
                        }
                    }

                    override fun openLinuxShell() {
                        viewModel.openLinuxShell {
                            maximizedAppId = null
                            screen = "terminal"
                        }
                    }

                    // Diagnostics, Files and companions are screens that are
                    // not in the build yet (see README); their cards stay where they are.
                    override fun openDiagnostics() = Unit
                    override fun openGuestFiles() = Unit
                    override fun openCompanion(url: String) = Unit

                    override fun openWidgetSettings() {
                        maximizedAppId = null
                        screen = "homeWidgets"
                    }
                }
            }
            HomeScreen(
                runtimeState = runtimeState,
                nav = nav,
                appIds = appIds,
                selectedAppId = selectedAppId,
                onSelectedAppChanged = SelectApplicationRef(homeViewModel),
                stateStore = homeViewModel.stateStore,
                externalApps = externalApps + pluginApps,
                cardSize = cardSize,
                cardScaleOverride = cardScaleOverride,
                maximizedAppId = maximizedAppId,
                onMaximizedAppIdChange = { maximizedAppId = it },
                sessions = sessions.map { HomeSession(it.id, it.displayLabel, it.isFinished) },
                onOpenSession = { id ->
                    viewModel.select(id)
                    screen = "terminal"
                },
                onOpenSettings = { screen = "settings" },
                onOpenFiles = nav::openGuestFiles,
                notice = launchError,
                onDismissNotice = { dismissLaunchError() },
                runtimeLine = GateText.runtimeLine(runtimeState, runtimeEvent)
                    .takeIf { runtimeState != RuntimeState.READY || setupAtStart },
                onRuntimeLineClick = {
                    when (runtimeState) {
                        RuntimeState.FAILED -> RuntimeManager.install(context)
                        RuntimeState.REPAIR_REQUIRED -> RuntimeManager.repair(context)
                        else -> Unit
                    }
                },
            )
        }
    }
}
