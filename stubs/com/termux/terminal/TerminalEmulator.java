// Stand-in for the Termux terminal emulator (com.termux.terminal.TerminalEmulator), which no
// registry here serves. Written from this app's callers: it keeps the screen as rows of text and
// handles what a shell prints (text, CR, LF, BS, tab, and the cursor and erase sequences bash and
// readline use); other escape sequences are read and ignored.
package com.termux.terminal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns what a program writes into rows of plain text, a cursor, and mouse and bracketed-paste
 * flags, and writes cursor reports and pastes back to the output. Unlike Termux, it keeps no
 * colours, styles, scrollback, window title or alternate screen, and it has no bell. Rows scrolled
 * off the top are dropped.
 */
public final class TerminalEmulator {
    private static final int NORMAL = 0, ESC = 1, CSI = 2, OSC = 3, OSC_ESC = 4, ESC_CHARSET = 5;

    public int mColumns;
    public int mRows;

    private final TerminalOutput output;
    private final TerminalBuffer screen;
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private final ByteBuffer pending = ByteBuffer.allocate(8);

    private int cursorCol, cursorRow, savedCol, savedRow;
    private boolean wrapPending;
    private int top, bottom;
    private int state = NORMAL;
    private final StringBuilder params = new StringBuilder();
    private boolean mouseTracking, bracketedPaste;

    public TerminalEmulator(TerminalOutput output, int columns, int rows) {
        this.output = output;
        this.mColumns = columns;
        this.mRows = rows;
        this.screen = new TerminalBuffer(columns, rows);
        this.bottom = rows - 1;
    }

    public TerminalBuffer getScreen() { return screen; }

    public int getCursorRow() { return cursorRow; }

    public int getCursorCol() { return cursorCol; }

    /** True while the program asked for mouse reports (DECSET 1000, 1002, 1003). */
    public boolean isMouseTrackingActive() { return mouseTracking; }

    /** Sends [text] to the program, wrapped in bracketed-paste markers when it asked for them. */
    public void paste(String text) {
        String body = text.replaceAll("\r?\n", "\r");
        if (bracketedPaste) body = "\033[200~" + body + "\033[201~";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        output.write(bytes, 0, bytes.length);
    }

    public void resize(int columns, int rows) {
        if (columns == mColumns && rows == mRows) return;
        // Rows move off the top only as far as the cursor needs to stay on the screen.
        int dropped = Math.max(0, cursorRow - (rows - 1));
        // Rows are cut to the new width here, where Termux rewraps wrapped lines to the new column
        // count.
        screen.resize(columns, rows, dropped);
        mColumns = columns;
        mRows = rows;
        top = 0;
        bottom = rows - 1;
        cursorRow = clamp(cursorRow - dropped, 0, rows - 1);
        cursorCol = clamp(cursorCol, 0, columns - 1);
        wrapPending = false;
    }

    /** Feeds [length] bytes the program wrote. */
    public void append(byte[] data, int length) {
        int i = 0;
        CharBuffer chars = CharBuffer.allocate(length + 8);
        while (i < length) {
            int n = Math.min(pending.remaining(), length - i);
            pending.put(data, i, n);
            i += n;
            pending.flip();
            decoder.decode(pending, chars, false);
            pending.compact();
        }
        chars.flip();
        while (chars.hasRemaining()) process(chars.get());
    }

    private void process(char c) {
        switch (state) {
            case ESC: escape(c); return;
            case CSI: csiChar(c); return;
            case OSC:
                if (c == 7) state = NORMAL;
                else if (c == 27) state = OSC_ESC;
                return;
            case OSC_ESC: state = c == '\\' ? NORMAL : OSC; return;
            case ESC_CHARSET: state = NORMAL; return;
            default: break;
        }
        switch (c) {
            case 27: state = ESC; break;
            case '\r': cursorCol = 0; wrapPending = false; break;
            case '\n': case 11: case 12: lineFeed(); break;
            case '\b':
                if (cursorCol > 0) cursorCol--;
                wrapPending = false;
                break;
            case '\t':
                // Tab stops are fixed every eight columns here, where Termux keeps tab stops a
                // program can set and clear.
                cursorCol = Math.min(mColumns - 1, (cursorCol / 8 + 1) * 8);
                wrapPending = false;
                break;
            default:
                if (c >= 32 && c != 127) print(c);
                break;
        }
    }

    private void print(char c) {
        if (wrapPending) {
            screen.setLineWrap(cursorRow, true);
            cursorCol = 0;
            lineFeed();
        }
        // Each char takes one cell here, so a wide character or a surrogate pair does not fill the
        // cells it fills in Termux, which measures character widths.
        screen.setChar(cursorCol, cursorRow, c);
        if (cursorCol == mColumns - 1) wrapPending = true;
        else cursorCol++;
    }

    private void lineFeed() {
        wrapPending = false;
        if (cursorRow == bottom) screen.scrollUp(top, bottom);
        else if (cursorRow < mRows - 1) cursorRow++;
    }

    private void escape(char c) {
        state = NORMAL;
        switch (c) {
            case '[': params.setLength(0); state = CSI; break;
            case ']': state = OSC; break;
            case '(': case ')': case '*': case '+': case '#': state = ESC_CHARSET; break;
            case '7': savedCol = cursorCol; savedRow = cursorRow; break;
            case '8': cursorCol = savedCol; cursorRow = savedRow; wrapPending = false; break;
            case 'D': lineFeed(); break;
            case 'E': cursorCol = 0; lineFeed(); break;
            case 'M':
                if (cursorRow == top) screen.scrollDown(top, bottom);
                else if (cursorRow > 0) cursorRow--;
                break;
            case 'c': reset(); break;
            default: break; // ESC =, ESC > and the rest change nothing that is kept here
        }
    }

    private void csiChar(char c) {
        if (c >= 0x40 && c <= 0x7e) {
            state = NORMAL;
            csi(c, params.toString());
        } else if (params.length() < 64) {
            params.append(c);
        }
    }

    private void csi(char command, String raw) {
        boolean privateMode = raw.startsWith("?");
        String body = raw.replaceAll("^[?>=<]", "");
        String[] parts = body.isEmpty() ? new String[0] : body.split(";", -1);
        int p0 = param(parts, 0, 1);
        wrapPending = false;
        switch (command) {
            case 'A': cursorRow = clamp(cursorRow - p0, 0, mRows - 1); break;
            case 'B': case 'e': cursorRow = clamp(cursorRow + p0, 0, mRows - 1); break;
            case 'C': case 'a': cursorCol = clamp(cursorCol + p0, 0, mColumns - 1); break;
            case 'D': cursorCol = clamp(cursorCol - p0, 0, mColumns - 1); break;
            case 'E': cursorCol = 0; cursorRow = clamp(cursorRow + p0, 0, mRows - 1); break;
            case 'F': cursorCol = 0; cursorRow = clamp(cursorRow - p0, 0, mRows - 1); break;
            case 'G': case '`': cursorCol = clamp(p0 - 1, 0, mColumns - 1); break;
            case 'd': cursorRow = clamp(p0 - 1, 0, mRows - 1); break;
            case 'H': case 'f':
                cursorRow = clamp(p0 - 1, 0, mRows - 1);
                cursorCol = clamp(param(parts, 1, 1) - 1, 0, mColumns - 1);
                break;
            case 'J': eraseDisplay(param(parts, 0, 0)); break;
            case 'K': eraseLine(param(parts, 0, 0)); break;
            case 'X': screen.erase(cursorRow, cursorCol, cursorCol + p0); break;
            case 'P': screen.shift(cursorRow, cursorCol, -p0); break;
            case '@': screen.shift(cursorRow, cursorCol, p0); break;
            case 'L':
                if (cursorRow >= top && cursorRow <= bottom)
                    for (int i = 0; i < p0; i++) screen.scrollDown(cursorRow, bottom);
                break;
            case 'M':
                if (cursorRow >= top && cursorRow <= bottom)
                    for (int i = 0; i < p0; i++) screen.scrollUp(cursorRow, bottom);
                break;
            case 'S': for (int i = 0; i < p0; i++) screen.scrollUp(top, bottom); break;
            case 'T': for (int i = 0; i < p0; i++) screen.scrollDown(top, bottom); break;
            case 'r':
                top = clamp(param(parts, 0, 1) - 1, 0, mRows - 1);
                bottom = clamp(param(parts, 1, mRows) - 1, top, mRows - 1);
                cursorRow = 0;
                cursorCol = 0;
                break;
            case 's': savedCol = cursorCol; savedRow = cursorRow; break;
            case 'u': cursorCol = savedCol; cursorRow = savedRow; break;
            case 'h': case 'l':
                if (privateMode) setModes(parts, command == 'h');
                break;
            case 'n':
                if (p0 == 6) report("\033[" + (cursorRow + 1) + ";" + (cursorCol + 1) + "R");
                break;
            default: break; // SGR (m) and the rest: colours and modes are not kept here
        }
    }

    private void setModes(String[] parts, boolean on) {
        for (int i = 0; i < parts.length; i++) {
            switch (param(parts, i, 0)) {
                case 1000: case 1002: case 1003: mouseTracking = on; break;
                case 2004: bracketedPaste = on; break;
                // Termux switches to a separate alternate buffer and back, keeping the main
                // screen. Here the screen is erased and only the cursor comes back.
                case 1049: case 47: case 1047:
                    eraseDisplay(2);
                    if (on) { savedCol = cursorCol; savedRow = cursorRow; cursorCol = 0; cursorRow = 0; }
                    else { cursorCol = savedCol; cursorRow = savedRow; }
                    break;
                default: break;
            }
        }
    }

    private void eraseDisplay(int mode) {
        if (mode == 0) {
            eraseLine(0);
            for (int y = cursorRow + 1; y < mRows; y++) screen.erase(y, 0, mColumns);
        } else if (mode == 1) {
            eraseLine(1);
            for (int y = 0; y < cursorRow; y++) screen.erase(y, 0, mColumns);
        } else {
            for (int y = 0; y < mRows; y++) screen.erase(y, 0, mColumns);
        }
    }

    private void eraseLine(int mode) {
        if (mode == 0) screen.erase(cursorRow, cursorCol, mColumns);
        else if (mode == 1) screen.erase(cursorRow, 0, cursorCol + 1);
        else screen.erase(cursorRow, 0, mColumns);
    }

    private void reset() {
        eraseDisplay(2);
        cursorCol = cursorRow = 0;
        top = 0;
        bottom = mRows - 1;
        mouseTracking = bracketedPaste = false;
    }

    private void report(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        output.write(bytes, 0, bytes.length);
    }

    private static int param(String[] parts, int index, int fallback) {
        if (index >= parts.length || parts[index].isEmpty()) return fallback;
        try {
            int value = Integer.parseInt(parts[index].replaceAll("[^0-9].*$", ""));
            return value == 0 && fallback == 1 ? 1 : value;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
