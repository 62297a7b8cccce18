package app.zendanix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.apps.CommandApp
import app.zendanix.apps.CommandAppCatalog
import app.zendanix.clipboard.ClipboardAutoCapture
import app.zendanix.companion.CompanionViewModel
import app.zendanix.launchers.LauncherViewModel
import app.zendanix.notifications.AgentRuntimeNotificationRouting
import app.zendanix.notifications.NotificationRoute
import app.zendanix.runtime.RuntimeManager
import app.zendanix.ui.apps.ExploreAppsScreen
import app.zendanix.ui.companion.CompanionSheet
import app.zendanix.ui.home.HomeLauncher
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
    val launcherViewModel: LauncherViewModel = viewModel()
    val companionViewModel: CompanionViewModel = viewModel()
    val companionsEnabled by settingsViewModel.companionsEnabled.collectAsStateWithLifecycle()
    val companionTabs by companionViewModel.openTabs.collectAsStateWithLifecycle()
    val installOffer = remember { mutableStateOf<CommandApp?>(null) }
    val scope = rememberCoroutineScope()
    val showTerminal = {
        maximizedAppId = null
        screen = "terminal"
    }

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

    when (screen) {
        "terminal" -> Box(Modifier.fillMaxSize()) {
            TerminalScreen(
                viewModel = viewModel,
                defaultFontSize = defaultFontSize,
                onscreenKeyboardEnabled = onscreenKeyboardEnabled,
            )
            if (companionsEnabled || companionTabs.isNotEmpty()) CompanionSheet(companionViewModel)
        }
        "exploreApps" -> ExploreAppsScreen(
            terminalViewModel = viewModel,
            onBack = { screen = "home" },
            onOpenedSession = showTerminal,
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
            val launchError by viewModel.launchError.collectAsStateWithLifecycle()
            val dismissLaunchError = remember(viewModel) { DismissLaunchErrorRef(viewModel) }
            val tools by launcherViewModel.visibleTools.collectAsStateWithLifecycle()
            val companions by launcherViewModel.visibleCompanions.collectAsStateWithLifecycle()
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

                    // Diagnostics and Files are screens that are
                    // not in the build yet (see README); their cards stay where they are.
                    override fun openDiagnostics() = Unit
                    override fun openGuestFiles() = Unit

                    override fun openCompanion(url: String) {
                        companionViewModel.openWithUrl(url)
                        showTerminal()
                    }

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
                launchers = tools.map { HomeLauncher(it.id, it.name) } +
                    (if (companionsEnabled) companions.map { HomeLauncher(it.id, it.name) } else emptyList()),
                onOpenLauncher = remember(viewModel) {
                    OpenLauncherAction(
                        scope, viewModel, launcherViewModel, installOffer, OpenCompanionRef(companionViewModel), showTerminal,
                    )
                },
                onHideLauncher = remember { HideFromHomeRef(launcherViewModel) },
                onOpenExploreApps = { screen = "exploreApps" },
            )
        }
    }
    installOffer.value?.let { app ->
        CommandAppInstallDialog(
            app = app,
            onInstall = {
                installOffer.value = null
                CommandAppCatalog.installSpecs[app.id]?.let { viewModel.installCommandApp(app, it, showTerminal) }
            },
            onDismiss = { installOffer.value = null },
        )
    }
}
