/*
 * Checks URL lookup by row and column on rows that wrap.
 */
package app.zendanix.terminal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TerminalUrlDetectorTest {
    @Test
    fun urlWrappedOverTwoRowsIsFoundFromEitherRowWithoutTrailingPunctuation() {
        val rows = listOf("see https://exa", "mple.com/a).")
        assertEquals("https://example.com/a", TerminalUrlDetector.findAt(rows, 15, 1, 2))
        assertEquals("https://example.com/a", TerminalUrlDetector.findAt(rows, 15, 0, 5))
        assertNull(TerminalUrlDetector.findAt(rows, 15, 0, 1))
        // In "mple.com/a)." column 11 is the final ".", which falls outside the URL once trailing
        // punctuation is cut; column 1 of the first row is inside "see".
        assertNull(TerminalUrlDetector.findAt(rows, 15, 1, 11))
    }
}
