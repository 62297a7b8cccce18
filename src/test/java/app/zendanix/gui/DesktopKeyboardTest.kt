/*
 * Feeds Robolectric KeyEvents through DesktopKeyboard.dispatch while a handler from createHandler
 * records every GuestKey it emits, merging hardware meta state with a KeyboardState deck. Expected
 * values are evdev codes (29 left Ctrl, 46 C, 30 A) with a pressed flag.
 */
package app.zendanix.gui

import android.view.KeyEvent
import app.zendanix.keyboard.KeyboardState
import app.zendanix.keyboard.ModifierKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hardware keys reach the desktop as evdev chords while its handler is set. */
@RunWith(RobolectricTestRunner::class)
class DesktopKeyboardTest {
    /**
     * The handler is held by the DesktopKeyboard object, so it is cleared after each test to keep
     * it out of later ones.
     */
    @After
    fun clear() = DesktopKeyboard.setHandler(null)

    @Test
    fun keysBecomeChordsWithHardwareAndDeckModifiers() {
        val sent = mutableListOf<GuestKey>()
        val deck = KeyboardState()
        DesktopKeyboard.setHandler(DesktopKeyboard.createHandler(deck) { sent += it })

        val ctrlC = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON)
        // dispatch returns true when the handler takes the key; only a down event is sent, so no
        // releases are expected yet.
        assert(DesktopKeyboard.dispatch(ctrlC))
        assertEquals(listOf(GuestKey(29, true), GuestKey(46, true)), sent)

        // A one-shot Ctrl on the deck applies to the next key only.
        sent.clear()
        deck.tap(ModifierKey.CTRL)
        DesktopKeyboard.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        DesktopKeyboard.dispatch(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        DesktopKeyboard.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        // Ctrl goes down before the first A and up after that A's release, so the second A arrives
        // with no Ctrl.
        assertEquals(
            listOf(GuestKey(29, true), GuestKey(30, true), GuestKey(30, false), GuestKey(29, false), GuestKey(30, true)),
            sent,
        )

        // A key the guest has no code for goes on to normal dispatch.
        assertFalse(DesktopKeyboard.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }

    @Test
    fun aHeldCtrlReachesTheGuestOnce() {
        val sent = mutableListOf<GuestKey>()
        DesktopKeyboard.setHandler(DesktopKeyboard.createHandler(KeyboardState()) { sent += it })
        val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        // The Ctrl key's own down event sends Ctrl, so the META_CTRL_ON flag on the C events must
        // not send it again; Ctrl is released only by its own up event.
        DesktopKeyboard.dispatch(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, ctrl))
        DesktopKeyboard.dispatch(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, ctrl))
        DesktopKeyboard.dispatch(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0, ctrl))
        DesktopKeyboard.dispatch(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0))
        assertEquals(listOf(GuestKey(29, true), GuestKey(46, true), GuestKey(46, false), GuestKey(29, false)), sent)
    }
}
