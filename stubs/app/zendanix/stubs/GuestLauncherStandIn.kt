// STAND-IN (stubs/): the guest launcher binaries libproot.so / libpsx.so that the app ships in its
// native-library folder. The stand-in is a POSIX shell script taking the same options that
// RuntimeProcessLauncher builds (proot: -r/-w/-b; psx: --rootfs=/--cwd=/--bind=) and running the
// guest argv with this machine's own shell and tools, in the guest working folder under the rootfs
// (a local folder). Binds are ignored. HOME (a guest path) is mapped under the rootfs, and so is an
// argument that names a file in the rootfs (a guest script such as the desktop's session script).
package app.zendanix.stubs

import android.content.Context
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.RuntimeProcessLauncher
import java.io.File

object GuestLauncherStandIn {
    val SCRIPT: String = """
        #!/bin/sh
        # Stand-in for libproot.so / libpsx.so (see GuestLauncherStandIn.kt).
        rootfs=
        cwd=/root
        while [ ${'$'}# -gt 0 ]; do
          case "${'$'}1" in
            -r|--rootfs) rootfs=${'$'}2; shift 2 ;;
            -w|--cwd) cwd=${'$'}2; shift 2 ;;
            -b|--bind) shift 2 ;;
            --rootfs=*) rootfs=${'$'}{1#--rootfs=}; shift ;;
            --cwd=*) cwd=${'$'}{1#--cwd=}; shift ;;
            --bind=*|--kill-on-exit|--link2symlink|-0) shift ;;
            --) shift; break ;;
            *) break ;;
          esac
        done
        [ -n "${'$'}rootfs" ] || { echo "guest launcher stand-in: no rootfs given" >&2; exit 2; }
        [ ${'$'}# -gt 0 ] || { echo "guest launcher stand-in: no guest command" >&2; exit 2; }
        cd "${'$'}rootfs${'$'}cwd" 2>/dev/null || cd "${'$'}rootfs" || exit 2
        # A guest path naming a file in the rootfs (a guest script) is given as that file.
        n=${'$'}#
        while [ ${'$'}n -gt 0 ]; do
          a=${'$'}1; shift; n=${'$'}((n - 1))
          case "${'$'}a" in /*) [ -f "${'$'}rootfs${'$'}a" ] && a=${'$'}rootfs${'$'}a ;; esac
          set -- "${'$'}@" "${'$'}a"
        done
        HOME="${'$'}rootfs${'$'}{HOME:-/root}"
        export HOME
        exec "${'$'}@"
    """.trimIndent() + "\n"

    /** Writes the stand-in as `libproot.so` (and `libpsx.so` when [withPsx]) into [dir]. */
    fun writeTo(dir: File, withPsx: Boolean = false): File {
        dir.mkdirs()
        val names = listOf(RuntimeProcessLauncher.PROOT_LIB) + if (withPsx) listOf(GuestEngines.PSX_LIB) else emptyList()
        names.forEach { name ->
            File(dir, name).apply {
                writeText(SCRIPT)
                setExecutable(true, false)
            }
        }
        return dir
    }

    /**
     * Sets up a run: points the app's native-library folder at `<filesDir>/../stand-in-lib` when
     * it has none and writes the stand-in there. Returns that folder.
     */
    fun install(context: Context, withPsx: Boolean = false): File {
        val info = context.applicationContext.applicationInfo
        val dir = info.nativeLibraryDir?.let(::File)
            ?: File(context.applicationContext.filesDir.parentFile, "stand-in-lib").also {
                info.nativeLibraryDir = it.absolutePath
            }
        return writeTo(dir, withPsx)
    }
}
