/*
 * Finds the URL under a touch on a TerminalView. TerminalLinkProbe.urlAt gets a matcher that
 * passes the text segments, the columns per segment and the touched segment and column to
 * TerminalUrlDetector.findAt, and its result or null is returned.
 */
package app.zendanix.ui.terminal

import android.view.MotionEvent
import app.zendanix.terminal.TerminalUrlDetector
import com.termux.view.TerminalLinkProbe
import com.termux.view.TerminalView

object TerminalLinkTap {
    /**
     * All calls share this one matcher, which holds no state of its own.
     */
    private val matcher = object : TerminalLinkProbe.UrlMatcher {
        override fun find(
            segments: List<String>,
            columnsPerSegment: Int,
            segment: Int,
            column: Int,
        ): String? {
            return TerminalUrlDetector.findAt(segments, columnsPerSegment, segment, column)
        }
    }

    fun urlAt(view: TerminalView, event: MotionEvent): String? =
        TerminalLinkProbe.urlAt(view, event, matcher)
}
