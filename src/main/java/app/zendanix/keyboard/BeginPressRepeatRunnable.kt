package app.zendanix.keyboard

/**
 * Held-key repeat loop: while the press is not finished, bumps the repeat
 * count, fires haptics and dispatches a repeat, then reschedules itself.
 */
internal class BeginPressRepeatRunnable(
    private val press: TerminalKeyboardView.Press,
    private val view: TerminalKeyboardView,
    private val key: KeyboardKey,
) : Runnable {
    override fun run() {
        // Checked first, so a finished press stops the loop without posting again.
        if (press.finished) return
        press.repeatCount += 1
        view.haptics?.repeat()
        view.dispatcher?.repeat(key.action, press.repeatCount)
        // Reposting this same runnable repeats every 60 ms, about 16 repeats per second.
        view.handler.postDelayed(this, 60L)
    }
}
