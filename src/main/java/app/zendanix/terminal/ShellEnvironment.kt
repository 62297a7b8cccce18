package app.zendanix.terminal

import android.content.Context
import java.io.File

/** The host-side folders a guest shell runs with. */
object ShellEnvironment {
    /** The per-user guest home on the host side, created on first use. */
    fun homeDir(context: Context): File =
        File(context.applicationContext.filesDir, "home").apply { mkdirs() }
}
