package app.zendanix

import androidx.compose.runtime.MutableState

import app.zendanix.companion.CompanionViewModel
import app.zendanix.files.AreaKind
import app.zendanix.files.PathSafety
import app.zendanix.files.RecentFolder
import app.zendanix.widget.WidgetNav

/**
 * [WidgetNav] adapter for the Pocket Shell root: the bridge from the widget
 * launcher's cards to the destination ViewModels and the root screen switch.
 */
internal class RootWidgetNav(
    private val terminalViewModel: TerminalViewModel,
    private val maximizedAppId: MutableState<String?>,
    private val screen: MutableState<String>,
    private val filesViewModel: FilesViewModel,
    private val companionViewModel: CompanionViewModel,
) : WidgetNav {
    /**
     * The screen changes only when openTerminal returns true; on false, screen and maximizedAppId
     * stay as they were.
     */
    override fun openTerminal() {
        if (terminalViewModel.openTerminal()) {
            maximizedAppId.value = null
            screen.value = "terminal"
        }
    }

    /**
     * Text is typed only after the terminal opens, so a false return means nothing is typed and
     * nothing switches.
     */
    override fun openTerminalWith(text: String) {
        if (terminalViewModel.openTerminal { terminalViewModel.typeIntoTerminal(text) }) {
            maximizedAppId.value = null
            screen.value = "terminal"
        }
    }

    /**
     * The screen switch happens only if openLinuxShell invokes this callback.
     */
    override fun openLinuxShell() {
        terminalViewModel.openLinuxShell {
            maximizedAppId.value = null
            screen.value = "terminal"
        }
    }

    override fun openDiagnostics() {
        // Each screen switch in this adapter also clears maximizedAppId first.
        maximizedAppId.value = null
        screen.value = "diagnostics"
    }

    override fun openGuestFiles() {
        // Open the guest's root folder when the path validates, then show the Files screen.
        PathSafety.validatePath("/")?.let { guestRoot ->
            filesViewModel.openRecentFolder(
                RecentFolder(AreaKind.GUEST_LINUX, "default", guestRoot),
            )
        }
        // The Files screen is shown even when the root path fails validation and no folder was
        // opened.
        maximizedAppId.value = null
        screen.value = "files"
    }

    // Switches to the home-widget settings screen.
    override fun openWidgetSettings() {
        maximizedAppId.value = null
        screen.value = "homeWidgets"
    }

    /** The companion view model opens the tab; the terminal screen shows its sheet. */
    override fun openCompanion(url: String) {
        companionViewModel.openWithUrl(url)
        maximizedAppId.value = null
        screen.value = "terminal"
    }
}
