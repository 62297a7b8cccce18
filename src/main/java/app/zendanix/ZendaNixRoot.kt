/*
 * Holds the app's current screen as a saved string, plus the id of the Home app card shown
 * maximized, collects the view-model and runtime flows, and draws one screen per composition.
 * Before any screen, the update floor is checked, and only the forced-update screen shows when it
 * applies. While first-run setup holds Home, requests for the terminal or files draw Home instead.
 * A notification's session target is checked against live sessions, opened when it resolves, then
 * consumed. Launcher taps go through OpenLauncherAction, which may set installOffer; the install
 * dialog drawn after the screen switch reads it.
 */
package app.zendanix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.apps.CommandApp
import app.zendanix.apps.CommandAppCatalog
import app.zendanix.clipboard.ClipboardAutoCapture
import app.zendanix.gui.DesktopSessionController
import app.zendanix.keyboard.LocalKeyboardState
import app.zendanix.commercial.FirstRunSetup
import app.zendanix.files.AreaKind
import app.zendanix.files.PathSafety
import app.zendanix.files.RecentFolder
import app.zendanix.commercial.GateText
import app.zendanix.companion.CompanionViewModel
import app.zendanix.launchers.LauncherViewModel
import app.zendanix.notifications.AgentRuntimeNotificationRouting
import app.zendanix.notifications.NotificationRoute
import app.zendanix.notifications.PublishViewedSession
import app.zendanix.terminal.AgentHomeSessionClaims
import app.zendanix.terminal.AgentRuntimeDetection
import app.zendanix.runtime.RuntimeManager
import app.zendanix.ui.diagnostics.DiagnosticsScreen
import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.files.FilesScreen
import app.zendanix.ui.apps.ExploreAppsScreen
import app.zendanix.ui.companion.CompanionSheet
import app.zendanix.ui.home.HomeLauncher
import app.zendanix.ui.home.HomeScreen
import app.zendanix.ui.home.HomeWidgetsScreen
import app.zendanix.ui.home.UpdatesScreen
import app.zendanix.ui.home.HomeSession
import app.zendanix.ui.gui.LinuxGuiDesktopScreen
import app.zendanix.ui.gui.LinuxGuiDisplayTestScreen
import app.zendanix.ui.gui.LinuxGuiScreen
import app.zendanix.ui.terminal.TerminalScreen
import app.zendanix.update.UpdateController
import app.zendanix.update.UpdateFloorStore
import app.zendanix.update.UpdateManager
import app.zendanix.update.UpdateRequiredScreen
import app.zendanix.widget.HomeApplicationViewModel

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
    // The screen name is saved across recreation, and any value without its own branch, "home"
    // included, falls to the else branch that draws Home. The MutableState itself is kept so
    // RootWidgetNav can switch screens directly.
    val screenState = rememberSaveable { mutableStateOf("home") }
    var screen by screenState
    // Null when no Home card is maximized; most paths to the terminal or files clear it, so Home
    // comes back unmaximized.
    val maximizedState = rememberSaveable { mutableStateOf<String?>(null) }
    var maximizedAppId by maximizedState
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    val onscreenKeyboardEnabled by settingsViewModel.onscreenKeyboardEnabled.collectAsStateWithLifecycle()
    ClipboardAutoCapture()
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so each call here
    // keeps the same object across recompositions.
    val homeViewModel: HomeApplicationViewModel = viewModel()
    val appIds by homeViewModel.homeAppIds.collectAsStateWithLifecycle()
    val externalApps by homeViewModel.externalApps.collectAsStateWithLifecycle()
    val pluginApps by homeViewModel.pluginApps.collectAsStateWithLifecycle()
    val filesViewModel: FilesViewModel = viewModel()
    val context = LocalContext.current
    // Drives the first-run hold, the runtime line on Home and the Linux GUI screens.
    val runtimeState by RuntimeManager.state.collectAsStateWithLifecycle()
    // First run: Home holds while Linux is set up; once READY, it is seen and /root is bookmarked once.
    val linuxSeen = remember(runtimeState) { FirstRunSetup.isLinuxSeen(context) }
    // Reruns on every runtime state change, but only READY marks Linux seen and seeds the folders;
    // linuxSeen above is re-read on each change as well.
    LaunchedEffect(runtimeState) {
        if (runtimeState == RuntimeState.READY) {
            FirstRunSetup.markLinuxSeen(context)
            FirstRunSetup.seedHomeFolders(context)
        }
    }
    // Read at the screen switch below; while true, "terminal" and "files" draw Home but screen
    // keeps its value.
    val holdsHome = FirstRunSetup.holdsHome(runtimeState, linuxSeen)
    // The switch to the terminal happens in the onReady callback, so the screen changes only once
    // the shell session is up, not on tap.
    val openTerminalAt: (String) -> Unit = { dir ->
        viewModel.openLinuxShellAt(dir) {
            maximizedAppId = null
            screen = "terminal"
        }
    }
    val launcherViewModel: LauncherViewModel = viewModel()
    val companionViewModel: CompanionViewModel = viewModel()
    val companionsEnabled by settingsViewModel.companionsEnabled.collectAsStateWithLifecycle()
    val companionTabs by companionViewModel.openTabs.collectAsStateWithLifecycle()
    // Plain remember, not saveable, so a pending install offer is dropped when the activity is
    // recreated.
    val installOffer = remember { mutableStateOf<CommandApp?>(null) }
    // Coroutines started through OpenLauncherAction are cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    val showTerminal = {
        maximizedAppId = null
        screen = "terminal"
    }

    // Keyed on the target: a new id reruns it, while the same id again does not. A target that
    // does not resolve to a live session leaves the screen unchanged, yet is consumed all the
    // same, so the caller can clear it.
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
    // Back returns Home from every other screen, not to a screen's own back target (updates'
    // onBack goes to homeWidgets), unless a handler deeper in the tree takes it first.
    BackHandler(enabled = screen != "home") { screen = "home" }
    // Behind the gate: the runtime install starts by itself when it is absent or failed.
    LaunchedEffect(Unit) { RuntimeManager.autoInstall(context) }

    // Below the release floor (seen now or recorded earlier) only the forced-update screen shows.
    val updateState by UpdateController.state.collectAsStateWithLifecycle()
    // Starts at 0 and re-reads the stored floor each time updateState changes; until the read
    // lands, a floor of 0 cannot block any non-negative installed version code.
    val updateFloor by produceState(0, updateState) { value = UpdateFloorStore(context).floor() }
    // Read once for the life of this composition.
    val installedCode = remember { UpdateManager().currentVersionCode(context) }
    // The early return skips the screen switch and the install dialog alike. Example: installed
    // code 40 with a recorded floor of 42 shows only the forced-update screen, even when
    // updateState is not Required.
    if (updateState is UpdateController.Ui.Required || installedCode < updateFloor) {
        UpdateRequiredScreen()
        return
    }

    // Example: holdsHome true and screen "files" draws Home; screen stays "files", so Files
    // appears without another tap once holdsHome turns false.
    when (if (holdsHome && (screen == "terminal" || screen == "files")) "home" else screen) {
        "files" -> FilesScreen(
            viewModel = filesViewModel,
            onBack = { screen = "home" },
            onOpenTerminalHere = openTerminalAt,
            onOpenDiagnostics = { screen = "diagnostics" },
        )
        "terminal" -> Box(Modifier.fillMaxSize()) {
            // Collected and handed to PublishViewedSession only while the terminal screen is
            // composed.
            val viewedId by viewModel.selectedId.collectAsStateWithLifecycle()
            PublishViewedSession(viewedId)
            TerminalScreen(
                viewModel = viewModel,
                defaultFontSize = defaultFontSize,
                onscreenKeyboardEnabled = onscreenKeyboardEnabled,
            )
            // The sheet also stays while tabs remain open after the companions setting is turned
            // off.
            if (companionsEnabled || companionTabs.isNotEmpty()) CompanionSheet(companionViewModel)
        }
        "diagnostics" -> DiagnosticsScreen(onBack = { screen = "home" })
        "updates" -> UpdatesScreen(viewModel = homeViewModel, onBack = { screen = "homeWidgets" })
        "settings" -> SettingsScreen(
            settingsViewModel = settingsViewModel,
            onBack = { screen = "home" },
            onOpenHomeWidgets = { screen = "homeWidgets" },
        )
        "exploreApps" -> ExploreAppsScreen(
            terminalViewModel = viewModel,
            onBack = { screen = "home" },
            onOpenedSession = showTerminal,
        )
        "homeWidgets" -> HomeWidgetsScreen(
            appIds = appIds,
            externalApps = externalApps + pluginApps,
            onAdd = homeViewModel::add,
            onRemove = homeViewModel::remove,
            onMoveUp = homeViewModel::moveUp,
            onMoveDown = homeViewModel::moveDown,
            onRestoreDefault = homeViewModel::restoreDefault,
            onBack = { screen = "home" },
            onOpenDiscover = { screen = "updates" },
        )
        "linuxGui" -> LinuxGuiScreen(
            runtimeState = runtimeState,
            onBack = { screen = "home" },
            onOpenTerminal = { if (viewModel.openTerminal()) screen = "terminal" },
            onOpenDiagnostics = { screen = "diagnostics" },
            onOpenDisplayTest = { screen = "displayTest" },
            onOpenDesktop = { screen = "desktop" },
        )
        "displayTest" -> LinuxGuiDisplayTestScreen(
            runtimeState = runtimeState,
            onBack = { screen = "linuxGui" },
        )
        "desktop" -> LinuxGuiDesktopScreen(
            runtimeState = runtimeState,
            desktop = DesktopSessionController.forContext(LocalContext.current),
            pointerMode = settingsViewModel.desktopPointerMode.collectAsStateWithLifecycle().value,
            desktopResolution = settingsViewModel.desktopResolution.collectAsStateWithLifecycle().value,
            keyboardState = LocalKeyboardState.current,
            keyboardVisible = false,
            onPointerModeChange = SettingsPointerModeRef(settingsViewModel),
            onBack = { screen = "home" },
            onOpenTerminal = { if (viewModel.openTerminal()) screen = "terminal" },
            onOpenReadiness = { screen = "linuxGui" },
        )
        else -> {
            // Home's own flows are collected only while this branch is composed.
            val selectedAppId by homeViewModel.selectedAppId.collectAsStateWithLifecycle()
            val cardSize by settingsViewModel.cardSize.collectAsStateWithLifecycle()
            val cardScaleOverride by settingsViewModel.cardScaleOverride.collectAsStateWithLifecycle()
            // Feeds the runtime line, shown while the state is not READY, and after READY only
            // when setupAtStart was true when this branch first composed.
            val runtimeEvent by RuntimeManager.lastEvent.collectAsStateWithLifecycle()
            // The setup line shows until READY, and READY itself when Home saw the setup.
            val setupAtStart = remember { RuntimeManager.state.value != RuntimeState.READY }
            val launchError by viewModel.launchError.collectAsStateWithLifecycle()
            val agentObservations by AgentRuntimeDetection.observations.collectAsStateWithLifecycle()
            // Remembered per viewModel, so HomeScreen gets the same dismiss callback on every
            // recomposition.
            val dismissLaunchError = remember(viewModel) { DismissLaunchErrorRef(viewModel) }
            val bookmarks by filesViewModel.bookmarks.collectAsStateWithLifecycle()
            val tools by launcherViewModel.visibleTools.collectAsStateWithLifecycle()
            // Companions join the launcher list only while companionsEnabled is on; tools are
            // always listed.
            val companions by launcherViewModel.visibleCompanions.collectAsStateWithLifecycle()
            // Gets the saved MutableStates themselves, so widget navigation changes the screen and
            // maximized card without going through lambdas rebuilt here.
            val nav = remember(viewModel) {
                RootWidgetNav(viewModel, maximizedState, screenState, filesViewModel, companionViewModel)
            }
            // Each session gets the claim for its id, or null when there is none. Only GUEST_LINUX
            // bookmarks become folders. A folder whose path fails validatePath still switches to
            // Files, but without opening it.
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
                sessions = AgentHomeSessionClaims.present(
                    sessions.map { AgentHomeSessionClaims.HomeSessionInput(it.id, it.identity) },
                    agentObservations,
                ).let { claims -> sessions.map { HomeSession(it.id, it.displayLabel, it.isFinished, claims[it.id]) } },
                onOpenSession = { id ->
                    viewModel.select(id)
                    screen = "terminal"
                },
                onOpenSettings = { screen = "settings" },
                onOpenFiles = {
                    maximizedAppId = null
                    screen = "files"
                },
                folders = bookmarks.filter { it.kind == AreaKind.GUEST_LINUX }.map { it.path.value },
                onOpenFolder = { path ->
                    PathSafety.validatePath(path)?.let { filesViewModel.openRecentFolder(RecentFolder(AreaKind.GUEST_LINUX, "default", it)) }
                    maximizedAppId = null
                    screen = "files"
                },
                onOpenFolderInTerminal = openTerminalAt,
                onRemoveFolder = filesViewModel::removeBookmark,
                onOpenDesktop = { screen = "desktop" },
                notice = launchError,
                onDismissNotice = { dismissLaunchError() },
                runtimeLine = GateText.runtimeLine(runtimeState, runtimeEvent)
                    .takeIf { runtimeState != RuntimeState.READY || setupAtStart },
                onRuntimeLineClick = {
                    when (runtimeState) {
                        // Tapping the line reinstalls on FAILED and repairs on REPAIR_REQUIRED; in
                        // any other state the tap does nothing.
                        RuntimeState.FAILED -> RuntimeManager.install(context)
                        RuntimeState.REPAIR_REQUIRED -> RuntimeManager.repair(context)
                        else -> Unit
                    }
                },
                launchers = tools.map { HomeLauncher(it.id, it.name) } +
                    (if (companionsEnabled) companions.map { HomeLauncher(it.id, it.name) } else emptyList()),
                onOpenLauncher = remember(viewModel) {
                    // Remembered per viewModel, so the launcherViewModel, companionViewModel and
                    // showTerminal it captures are the ones from when it was built.
                    OpenLauncherAction(
                        scope, viewModel, launcherViewModel, installOffer, OpenCompanionRef(companionViewModel), showTerminal,
                    )
                },
                onHideLauncher = remember { HideFromHomeRef(launcherViewModel) },
                onOpenExploreApps = { screen = "exploreApps" },
            )
        }
    }
    // Drawn after the screen switch, so it overlays whichever screen shows. Install clears the
    // offer first and installs only when a spec exists for app.id; without one, the dialog has no
    // Install button.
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
