package app.zendanix.widget

/** The widget's navigation hooks. */
interface WidgetNav {
    /** Open the terminal. */
    fun openTerminal()

    /** Open the terminal with [text]; by default the text is ignored and the terminal just opens. */
    fun openTerminalWith(text: String) = openTerminal()

    /** Open the diagnostics screen. */
    fun openDiagnostics()

    /** Open the guest files. */
    fun openGuestFiles()

    /** Open the companion at [url]. */
    fun openCompanion(url: String)

    /** Open the widget settings. */
    fun openWidgetSettings()

    /** Open the Linux shell. */
    fun openLinuxShell()
}
