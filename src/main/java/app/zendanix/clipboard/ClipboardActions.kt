package app.zendanix.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.FileProvider
import app.zendanix.files.saf.FileShareOps
import app.zendanix.gui.DesktopKeyboard
import app.zendanix.keyboard.KeyAction
import app.zendanix.keyboard.KeyboardInputRouter
import app.zendanix.keyboard.TerminalKeyDispatcher
import app.zendanix.runtime.RuntimeStorage
import com.termux.view.TerminalView
import java.io.File

/**
 * Turns a clip into terminal input, or puts it back on the phone clipboard.
 */
object ClipboardActions {

    /** Where the shell inside the Linux runtime finds a saved image. */
    const val GUEST_DIR = "/root/clipboard"

    /**
     * Types [text] into the active shell: through the terminal emulator when a terminal view has
     * focus, otherwise through [dispatcher].
     */
    fun pasteText(text: String, dispatcher: TerminalKeyDispatcher) {
        val view = KeyboardInputRouter.resolve()
        val emulator = (view as? TerminalView)?.mEmulator
        // Paste straight into the emulator only while no desktop keyboard handler is set. A
        // non-terminal view or a set handler sends the text through the dispatcher.
        if (emulator != null && DesktopKeyboard.handler == null) {
            // Let the emulator decide bracketed paste, rather than guessing from outside.
            emulator.paste(text)
            return
        }
        dispatcher.press(KeyAction.Typed(text, false))
    }

    /**
     * Copies an image clip into the Linux runtime's filesystem and types the path that works there.
     * Returns an error message, or null on success.
     */
    fun insertImagePath(
        context: Context,
        store: ClipboardStore,
        entry: ClipEntry,
        dispatcher: TerminalKeyDispatcher,
    ): String? {
        val source = store.imageFile(entry) ?: return "That image is no longer stored."
        val rootfs = RuntimeStorage(context.applicationContext.noBackupFilesDir).rootfsDir
        if (!rootfs.isDirectory) {
            return "The Linux runtime isn't installed, so there is nowhere to put the image."
        }

        // The name comes from the entry id, so the same clip always lands at the same path. A null
        // mime is passed as an empty string.
        val name = "clip-${entry.id}.${ClipboardStore.extensionFor(entry.mime ?: "")}"
        // This host directory must stay the one GUEST_DIR names inside the runtime.
        val landed = File(File(rootfs, "root/clipboard"), name)

        runCatching {
            landed.parentFile?.mkdirs()
            // An earlier copy is reused, so repeated inserts never throw on an existing file.
            if (!landed.isFile) source.copyTo(landed, overwrite = false)
        }.getOrElse { return "Couldn't save the image into Linux." }

        // The path is typed only after the file exists.
        pasteText("$GUEST_DIR/$name", dispatcher)
        return null
    }

    /**
     * Puts the stored content back on the phone clipboard. Returns false when the system clipboard
     * service is gone or the content could not be handed to it.
     */
    fun copyToPhone(context: Context, store: ClipboardStore, entry: ClipEntry): Boolean {
        val app = context.applicationContext
        val manager = app.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false

        val clip = when (entry.kind) {
            ClipKind.TEXT -> ClipData.newPlainText("ZendaNix", entry.text ?: return false)

            // An image goes out as a FileProvider URI to a copy in the cache directory.
            ClipKind.IMAGE -> {
                val source = store.imageFile(entry) ?: return false
                val shared = File(File(app.cacheDir, "share"),
                    "clip-${entry.id}.${ClipboardStore.extensionFor(entry.mime ?: "")}")
                runCatching {
                    shared.parentFile?.mkdirs()
                    // Overwriting replaces any stale copy left by an earlier share.
                    source.copyTo(shared, overwrite = true)
                }.getOrElse { return false }
                // The authority and the share directory must match this app's FileProvider
                // configuration.
                val uri = FileProvider.getUriForFile(
                    app,
                    FileShareOps.AUTHORITY,
                    shared,
                )
                ClipData.newUri(app.contentResolver, "ZendaNix image", uri)
            }
        }

        // A refused or throwing setPrimaryClip is reported as false.
        return runCatching { manager.setPrimaryClip(clip); true }.getOrDefault(false)
    }
}
