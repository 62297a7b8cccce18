package app.zendanix.gui

import android.net.LocalSocket
import android.net.LocalSocketAddress
import app.zendanix.displaybridge.FrameSocketConnection
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * Sends pointer, keyboard and window events to the guest's input module over a local socket, as
 * fixed-width little-endian records.
 */
class InputClient(private val socketFile: File) {

    /**
     * Volatile so a thread that only reads this flag sees changes made by connect, disconnect or a
     * failed send.
     */
    @Volatile
    var connected: Boolean = false
        private set

    private var socket: FrameSocketConnection? = null
    private var output: OutputStream? = null
    private var input: InputStream? = null

    /**
     * Connects to the injector and waits for its greeting. Returns null on success or a human-readable
     * reason on failure.
     *
     * A peer that accepts the connection but does not send the expected greeting is rejected.
     */
    fun connect(): String? {
        // An existing connection counts as success; no second socket is opened.
        if (connected) return null
        return try {
            val local = openSocket(socketFile)
            // The greeting is read in full before any event is sent, so a wrong peer is rejected
            // before it receives input.
            val greeting = ByteArray(GREETING_BYTES.size)
            try {
                local.input.readFully(greeting)
            } catch (e: Throwable) {
                // The socket is not in the fields yet, so the catch below can't close it.
                runCatching { local.close() }
                throw e
            }
            if (!greeting.contentEquals(GREETING_BYTES)) {
                local.close()
                return "input module greeting mismatch: $GREETING expected, got " +
                    String(greeting, Charsets.US_ASCII).replace("\n", "\\n")
            }
            // The fields are set only after the greeting matches, so send never writes to an
            // unverified peer.
            socket = local
            output = local.output
            input = local.input
            connected = true
            null
        } catch (error: Throwable) {
            connected = false
            // Clears the stream fields so later sends report "not connected" instead of writing.
            runCatching { socket?.close() }
            socket = null
            output = null
            input = null
            "could not connect to the input module socket: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    /** Moves the guest pointer to an absolute position, clamping negative coordinates to zero. */
    fun sendPointerAbs(x: Int, y: Int): String? =
        send(TYPE_POINTER_ABS, x.coerceAtLeast(0), y.coerceAtLeast(0), 0)

    /** Presses or releases a guest pointer button. The code is a Linux `BTN_*`; the default is left. */
    fun sendPointerButton(pressed: Boolean, button: Int = BTN_LEFT): String? =
        send(TYPE_POINTER_BUTTON, button, if (pressed) 1 else 0, 0)

    /** Presses or releases one guest key, identified by its Linux evdev code. */
    fun sendKey(evdevCode: Int, pressed: Boolean): String? =
        send(TYPE_KEY, evdevCode, if (pressed) 1 else 0, 0)

    /** Scrolls by whole wheel notches on the given axis. */
    fun sendScroll(notches: Int, axis: Int = AXIS_VERTICAL): String? =
        send(TYPE_POINTER_AXIS, axis, notches, 0)

    /** Asks the compositor to activate the toplevel window [id]. */
    fun sendWindowActivate(id: Int): String? = send(TYPE_WINDOW_ACTIVATE, id, 0, 0)

    /** Asks the compositor to close the toplevel window [id]. */
    fun sendWindowClose(id: Int): String? = send(TYPE_WINDOW_CLOSE, id, 0, 0)

    /**
     * Types a string by pressing and releasing the matching key for each character, then presses Enter.
     *
     * Characters without a key on a US keymap are skipped.
     */
    fun typeText(text: String): String? {
        for (character in text) {
            val stroke = keyStroke(character) ?: continue
            // If pressing Shift fails, the loop stops before the key is pressed, so nothing is
            // left held.
            val down = if (stroke.shift) sendKey(KEY_LEFTSHIFT, true) else null
            down?.let { return it }
            val pressed = sendKey(stroke.code, true)
            // A release is sent only if the press went out, so no release arrives without a
            // matching press.
            val releaseError = if (pressed == null) sendKey(stroke.code, false) else null
            val up = if (stroke.shift) sendKey(KEY_LEFTSHIFT, false) else null
            // Shift is released before any key error is reported, so it is not left held down.
            up?.let { return it }
            pressed?.let { return it }
            releaseError?.let { return it }
        }
        // Enter always follows the text. For "Hi" the order is Shift down, h down, h up, Shift up,
        // i down, i up, Enter down, Enter up.
        val enterDown = sendKey(KEY_ENTER, true)
        return enterDown ?: sendKey(KEY_ENTER, false)
    }

    fun disconnect() {
        connected = false
        // Errors are swallowed so disconnect never throws, even on a half-closed socket.
        runCatching { output?.flush() }
        runCatching { socket?.close() }
        socket = null
        output = null
        input = null
    }

    private fun send(type: Int, code: Int, value: Int, extra: Int): String? {
        val stream = output ?: return "input client is not connected"
        // Each record is 16 bytes: type, code, value and extra as little-endian 32-bit fields.
        // sendKey(28, true) gives 03 00 00 00 1C 00 00 00 01 00 00 00 00 00 00 00.
        val record = ByteArray(16).also {
            writeU32(it, 0, type)
            writeU32(it, 4, code)
            writeU32(it, 8, value)
            writeU32(it, 12, extra)
        }
        return try {
            stream.write(record)
            // Flushing after every record sends each event at once instead of holding it in a
            // buffer.
            stream.flush()
            null
        } catch (error: Throwable) {
            // With connected cleared, a later connect() opens a new socket instead of returning
            // early.
            connected = false
            runCatching { socket?.close() }
            "input send failed: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    private fun InputStream.readFully(into: ByteArray) {
        var offset = 0
        while (offset < into.size) {
            // A read can return fewer bytes than asked, so the loop continues until the array is
            // full.
            val count = read(into, offset, into.size - offset)
            // Thrown here, this is caught in connect and turned into the returned reason.
            if (count < 0) throw EOFException("socket closed before the greeting")
            offset += count
        }
    }

    /** Writes [value] into [into] at [offset] as four little-endian bytes. */
    private fun writeU32(into: ByteArray, offset: Int, value: Int) {
        // ushr shifts in zeros, so a negative value keeps its two's-complement bytes: -1 becomes
        // FF FF FF FF.
        into[offset] = (value and 0xFF).toByte()
        into[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        into[offset + 2] = ((value ushr 16) and 0xFF).toByte()
        into[offset + 3] = ((value ushr 24) and 0xFF).toByte()
    }

    /** The key to press for a character, and whether Shift must be held with it. */
    data class KeyStroke(val code: Int, val shift: Boolean)

    companion object {
        /** Connects to the input module's socket file; Android's local socket on a device. */
        @Volatile
        var openSocket: (File) -> FrameSocketConnection = { file ->
            val local = LocalSocket()
            local.connect(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            object : FrameSocketConnection {
                override val input: InputStream = local.inputStream
                override val output: OutputStream = local.outputStream
                override fun close() = local.close()
            }
        }

        /**
         * These values fill the record's first field and must match what the input module expects.
         */
        const val TYPE_POINTER_ABS = 1
        const val TYPE_POINTER_BUTTON = 2
        const val TYPE_KEY = 3
        const val TYPE_POINTER_AXIS = 4
        const val TYPE_WINDOW_ACTIVATE = 5
        const val TYPE_WINDOW_CLOSE = 6

        const val AXIS_VERTICAL = 0
        const val AXIS_HORIZONTAL = 1

        /**
         * Linux evdev button codes, sent as the code field of a pointer-button record.
         */
        const val BTN_LEFT = 0x110
        const val BTN_RIGHT = 0x111
        const val BTN_MIDDLE = 0x112

        // Linux evdev key codes, from <linux/input-event-codes.h>.
        const val KEY_BACKSPACE = 14
        const val KEY_ENTER = 28
        const val KEY_LEFTSHIFT = 42

        /** Where the injector socket appears, relative to the guest root. */
        const val GUEST_SOCKET_PATH = "var/lib/zendanix/gui/input.sock"

        /** Resolves the injector socket on the host side, inside [rootfsDir]. */
        fun hostSocketFile(rootfsDir: File): File = File(rootfsDir, GUEST_SOCKET_PATH)

        // Sent by the input module right after a connection is accepted, followed by a newline.
        private const val GREETING = "PSINPUT1"
        /**
         * Nine bytes, the newline included; connect reads exactly this many.
         */
        private val GREETING_BYTES = "$GREETING\n".toByteArray(Charsets.US_ASCII)

        /** Maps a character to its key on a US keyboard layout, or null if it cannot be typed. */
        fun keyStroke(ch: Char): KeyStroke? {
            BASE_KEYS[ch]?.let { return KeyStroke(it, shift = false) }
            SHIFTED_KEYS[ch]?.let { return KeyStroke(it, shift = true) }
            return null
        }

        /** The part of [text] that [keyStroke] cannot type, in order. */
        fun droppedCharacters(text: String): String =
            buildString {
                // This uses the same lookup as typeText, so it lists exactly the characters
                // typeText skips.
                for (ch in text) if (keyStroke(ch) == null) append(ch)
            }

        /**
         * '\n' has no entry, so it is dropped while typing. '\b' sends Backspace.
         */
        private val BASE_KEYS = mapOf(
            'a' to 30, 'b' to 48, 'c' to 46, 'd' to 32, 'e' to 18, 'f' to 33, 'g' to 34,
            'h' to 35, 'i' to 23, 'j' to 36, 'k' to 37, 'l' to 38, 'm' to 50, 'n' to 49,
            'o' to 24, 'p' to 25, 'q' to 16, 'r' to 19, 's' to 31, 't' to 20, 'u' to 22,
            'v' to 47, 'w' to 17, 'x' to 45, 'y' to 21, 'z' to 44,
            '1' to 2, '2' to 3, '3' to 4, '4' to 5, '5' to 6, '6' to 7, '7' to 8, '8' to 9,
            '9' to 10, '0' to 11,
            '-' to 12, '=' to 13, '[' to 26, ']' to 27, ';' to 39, '\'' to 40, '`' to 41,
            '\\' to 43, ',' to 51, '.' to 52, '/' to 53, ' ' to 57, '\t' to 15,
            '\b' to KEY_BACKSPACE,
        )

        /**
         * Shifted characters reuse the base key codes. '!' is key 2, the same key as '1', pressed
         * with Shift.
         */
        private val SHIFTED_KEYS = mapOf(
            'A' to 30, 'B' to 48, 'C' to 46, 'D' to 32, 'E' to 18, 'F' to 33, 'G' to 34,
            'H' to 35, 'I' to 23, 'J' to 36, 'K' to 37, 'L' to 38, 'M' to 50, 'N' to 49,
            'O' to 24, 'P' to 25, 'Q' to 16, 'R' to 19, 'S' to 31, 'T' to 20, 'U' to 22,
            'V' to 47, 'W' to 17, 'X' to 45, 'Y' to 21, 'Z' to 44,
            '!' to 2, '@' to 3, '#' to 4, '$' to 5, '%' to 6, '^' to 7, '&' to 8, '*' to 9,
            '(' to 10, ')' to 11,
            '_' to 12, '+' to 13, '{' to 26, '}' to 27, ':' to 39, '"' to 40, '~' to 41,
            '|' to 43, '<' to 51, '>' to 52, '?' to 53,
        )
    }
}
