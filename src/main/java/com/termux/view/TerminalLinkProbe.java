package com.termux.view;

import android.view.MotionEvent;

import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal URL hit-testing helper that lives in the TerminalView package so it
 * can reach the view's emulator and cell mapping.
 */
public final class TerminalLinkProbe {
    private TerminalLinkProbe() {}

    /**
     * Extracts a URL from the given rows. The rows are joined terminal lines,
     * {@code anchorOffset} is the index of the pressed row within them and
     * {@code touchColumn} the pressed column.
     */
    public interface UrlMatcher {
        String find(List<String> joinedRows, int columns, int anchorOffset, int touchColumn);
    }

    /** Returns the URL under the pressed terminal cell, or null if there is none. */
    public static String urlAt(TerminalView view, MotionEvent event, UrlMatcher matcher) {
        TerminalEmulator emulator = view.mEmulator;
        if (emulator == null || matcher == null) return null;

        // TUI apps reserve mouse clicks for themselves; opening a link in that
        // mode should not steal an app gesture.
        if (emulator.isMouseTrackingActive()) return null;

        try {
            int[] cell = view.getColumnAndRow(event, true);
            int viewCol = cell[0];
            int viewRow = cell[1];

            TerminalBuffer screen = emulator.getScreen();
            int columns = emulator.mColumns;

            // Join the pressed row with the rows it wraps into, up to three rows
            // in total.
            int joinedRows = 3;
            List<String> rows = new ArrayList<>(joinedRows);
            String first = screen.getSelectedText(0, viewRow, columns, viewRow);
            // A row with no text cannot hold a link.
            if (first == null) return null;
            rows.add(first);
            int rowOffset = viewRow;
            // getLineWrap(row) means that row continues into the next one. The loop stops at three
            // rows: a press on row 5 that wraps twice yields rows 5, 6 and 7.
            while (screen.getLineWrap(rowOffset) && rows.size() < joinedRows) {
                rowOffset++;
                String next = screen.getSelectedText(0, rowOffset, columns, rowOffset);
                // A missing continuation row ends the join, but the rows already gathered are
                // still searched.
                if (next == null) break;
                rows.add(next);
            }

            // The pressed row is first in the list, so its anchor offset is 0. A URL that starts
            // on this row and wraps onward is found here.
            String joinedMatch = matcher.find(rows, columns, 0, viewCol);
            if (joinedMatch != null) return joinedMatch;

            // A tap on a wrapped URL's second row must also see the preceding
            // text, but only when the previous row actually wraps.
            if (viewRow <= 0 || !screen.getLineWrap(viewRow - 1)) return null;

            String previous = screen.getSelectedText(0, viewRow - 1, columns, viewRow - 1);
            String current = screen.getSelectedText(0, viewRow, columns, viewRow);
            if (previous == null || current == null) return null;
            List<String> wrapped = new ArrayList<>(2);
            wrapped.add(previous);
            wrapped.add(current);
            // Here the pressed row is second, after the row that wraps into it, so its anchor
            // offset is 1.
            return matcher.find(wrapped, columns, 1, viewCol);
        } catch (Throwable t) {
            // A link gesture must never take the terminal host down.
            return null;
        }
    }
}
