// Stand-in for the Termux library's terminal view (com.termux.view.TerminalView), which no
// registry here serves. Written from this app's callers: an Android View that draws the rows of
// the attached session's emulator, maps touches to cells and sends keys to the session.
package com.termux.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.termux.terminal.TerminalBuffer;
import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalSession;

public final class TerminalView extends View {
    /** The emulator of the attached session, null while none is attached. */
    public TerminalEmulator mEmulator;

    private TerminalSession session;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int background = 0xFF000000, foreground = 0xFFFFFFFF, cursor = 0xFFFFFFFF;

    public TerminalView(Context context) {
        super(context);
        paint.setTypeface(Typeface.MONOSPACE);
        setTextSize(28);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public TerminalSession getCurrentSession() { return session; }

    /** Shows [newSession]; returns false when it already was shown. */
    public boolean attachSession(TerminalSession newSession) {
        if (newSession == session) return false;
        session = newSession;
        mEmulator = newSession == null ? null : newSession.getEmulator();
        resizeSession();
        invalidate();
        return true;
    }

    public void setTextSize(int size) {
        paint.setTextSize(size);
        resizeSession();
        invalidate();
    }

    public void setColors(int background, int foreground, int cursor) {
        this.background = background;
        this.foreground = foreground;
        this.cursor = cursor;
        invalidate();
    }

    /** Redraws after the session's screen changed; may be called from any thread. */
    public void onScreenUpdated() { postInvalidate(); }

    private float cellWidth() { return Math.max(1f, paint.measureText("X")); }

    private float lineHeight() { return Math.max(1f, paint.getFontSpacing()); }

    /** The {column, row} of the cell under [event]. Rows count from the top of the screen. */
    public int[] getColumnAndRow(MotionEvent event, boolean relativeToScroll) {
        // The relativeToScroll argument is ignored in this stub, so the row always counts from the
        // top of the screen; the Termux view adds the scroll offset to the row when that flag is
        // true.
        int column = (int) (event.getX() / cellWidth());
        int row = (int) (event.getY() / lineHeight());
        return new int[] { column, row };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeSession();
    }

    private void resizeSession() {
        if (session == null || getWidth() == 0 || getHeight() == 0) return;
        int columns = Math.max(4, (int) (getWidth() / cellWidth()));
        int rows = Math.max(2, (int) (getHeight() / lineHeight()));
        session.updateSize(columns, rows);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawColor(background);
        TerminalEmulator emulator = mEmulator;
        if (emulator == null) return;
        float width = cellWidth();
        float height = lineHeight();
        float ascent = -paint.ascent();
        synchronized (emulator) {
            TerminalBuffer screen = emulator.getScreen();
            paint.setColor(cursor);
            float cx = emulator.getCursorCol() * width;
            float cy = emulator.getCursorRow() * height;
            canvas.drawRect(cx, cy, cx + width, cy + height, paint);
            paint.setColor(foreground);
            // Each row is drawn as plain text in the one foreground colour, so the per-cell
            // colours and styles that the Termux view draws for each cell are not shown in this
            // stub.
            for (int row = 0; row < emulator.mRows; row++) {
                String text = screen.getSelectedText(0, row, emulator.mColumns, row);
                if (text != null && !text.isEmpty()) canvas.drawText(text, 0, row * height + ascent, paint);
            }
        }
    }

    @Override
    public boolean onCheckIsTextEditor() { return true; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (session != null) session.write(text.toString().replace('\n', '\r'));
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (session != null) for (int i = 0; i < beforeLength; i++) session.write("\u007f");
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (session == null) return super.onKeyDown(keyCode, event);
        String code = keyText(keyCode, event);
        if (code == null) return super.onKeyDown(keyCode, event);
        session.write(code);
        return true;
    }

    private static String keyText(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return "\r";
            case KeyEvent.KEYCODE_DEL: return "\u007f";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "\033[3~";
            case KeyEvent.KEYCODE_TAB: return "\t";
            case KeyEvent.KEYCODE_ESCAPE: return "\033";
            case KeyEvent.KEYCODE_DPAD_UP: return "\033[A";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "\033[B";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "\033[C";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "\033[D";
            case KeyEvent.KEYCODE_MOVE_HOME: return "\033[H";
            case KeyEvent.KEYCODE_MOVE_END: return "\033[F";
            default: break;
        }
        if (event.isCtrlPressed() && keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return String.valueOf((char) (keyCode - KeyEvent.KEYCODE_A + 1));
        }
        int unicode = event.getUnicodeChar(event.getMetaState());
        if (unicode <= 0) return null;
        String text = new String(Character.toChars(unicode));
        return event.isAltPressed() ? "\033" + text : text;
    }
}
