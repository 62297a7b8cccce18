// Stand-in for the Termux terminal library's screen buffer (com.termux.terminal.TerminalBuffer),
// which no registry here serves. Written from this app's callers: rows of text with their
// line-wrap flags, read through getSelectedText and getLineWrap.
package com.termux.terminal;

import java.util.Arrays;

public final class TerminalBuffer {
    private int columns;
    private char[][] rows;
    private boolean[] wraps;

    TerminalBuffer(int columns, int rows) {
        this.columns = columns;
        this.rows = new char[rows][];
        this.wraps = new boolean[rows];
        for (int i = 0; i < rows; i++) this.rows[i] = blank(columns);
    }

    private static char[] blank(int columns) {
        char[] row = new char[columns];
        Arrays.fill(row, ' ');
        return row;
    }

    int getColumns() { return columns; }

    int getRows() { return rows.length; }

    /**
     * The text from (x1, y1) to (x2, y2), x2 exclusive and clamped to the row, rows joined by a
     * newline unless the earlier row wraps into the next. Trailing blanks of a row that does not
     * wrap are dropped. Null when a row lies outside the screen.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        if (y1 < 0 || y2 >= rows.length || y1 > y2) return null;
        StringBuilder out = new StringBuilder();
        for (int y = y1; y <= y2; y++) {
            int from = y == y1 ? Math.max(0, x1) : 0;
            int to = y == y2 ? Math.min(columns, x2) : columns;
            String part = from < to ? new String(rows[y], from, to - from) : "";
            if (!wraps[y]) part = part.replaceAll(" +$", "");
            out.append(part);
            if (y < y2 && !wraps[y]) out.append('\n');
        }
        return out.toString();
    }

    /** Whether [row] continues into the next row (the text was wrapped, not ended by a newline). */
    public boolean getLineWrap(int row) {
        return row >= 0 && row < wraps.length && wraps[row];
    }

    void setLineWrap(int row, boolean wrap) { wraps[row] = wrap; }

    void setChar(int column, int row, char c) { rows[row][column] = c; }

    char getChar(int column, int row) { return rows[row][column]; }

    /** Blanks columns [from, to) of [row]. */
    void erase(int row, int from, int to) {
        Arrays.fill(rows[row], Math.max(0, from), Math.min(columns, to), ' ');
        if (to >= columns) wraps[row] = false;
    }

    /** Moves rows [top, bottom] up by one; the bottom row becomes blank. */
    void scrollUp(int top, int bottom) {
        for (int y = top; y < bottom; y++) { rows[y] = rows[y + 1]; wraps[y] = wraps[y + 1]; }
        rows[bottom] = blank(columns);
        wraps[bottom] = false;
    }

    /** Moves rows [top, bottom] down by one; the top row becomes blank. */
    void scrollDown(int top, int bottom) {
        for (int y = bottom; y > top; y--) { rows[y] = rows[y - 1]; wraps[y] = wraps[y - 1]; }
        rows[top] = blank(columns);
        wraps[top] = false;
    }

    /** Shifts the cells of [row] from [column] on by [count] (positive: right, negative: left). */
    void shift(int row, int column, int count) {
        char[] r = rows[row];
        if (count > 0) {
            for (int x = columns - 1; x >= column + count; x--) r[x] = r[x - count];
            Arrays.fill(r, column, Math.min(columns, column + count), ' ');
        } else {
            int n = -count;
            for (int x = column; x < columns; x++) r[x] = x + n < columns ? r[x + n] : ' ';
        }
    }

    /** Keeps the left text when the screen changes size, moving [shift] rows off the top. */
    void resize(int newColumns, int newRows, int shift) {
        char[][] next = new char[newRows][];
        boolean[] nextWraps = new boolean[newRows];
        for (int y = 0; y < newRows; y++) {
            next[y] = blank(newColumns);
            int src = y + shift;
            if (src < rows.length) {
                System.arraycopy(rows[src], 0, next[y], 0, Math.min(columns, newColumns));
                nextWraps[y] = wraps[src] && newColumns == columns;
            }
        }
        rows = next;
        wraps = nextWraps;
        columns = newColumns;
    }
}
