package app.zendanix.terminal

import com.termux.terminal.TerminalEmulator
import org.junit.Assert.assertEquals
import org.junit.Test

/** The emulator keeps what a shell prints: text, CR, LF, BS, and the erase and cursor sequences. */
class TerminalEmulatorTest {
    private val emulator = TerminalEmulator({ _, _, _ -> }, 10, 3)

    private fun feed(text: String) = text.toByteArray().let { emulator.append(it, it.size) }

    private fun row(y: Int) = emulator.screen.getSelectedText(0, y, 10, y)

    @Test
    fun crLfBackspaceAndErase() {
        feed("abc\r\ndef\bX\r\nxyz\u001b[2D\u001b[K")
        assertEquals(listOf("abc", "deX", "x"), (0..2).map(::row))
        // A line feed on the last row scrolls; ESC[H and ESC[2J clear.
        feed("\r\nnext")
        assertEquals(listOf("deX", "x", "next"), (0..2).map(::row))
        feed("\u001b[H\u001b[2Jhi\u001b]0;title\u0007!")
        assertEquals(listOf("hi!", "", ""), (0..2).map(::row))
    }

    @Test
    fun longTextWrapsIntoTheNextRow() {
        feed("0123456789ab")
        assertEquals("0123456789", row(0))
        assertEquals(true, emulator.screen.getLineWrap(0))
        assertEquals("ab", row(1))
    }
}
