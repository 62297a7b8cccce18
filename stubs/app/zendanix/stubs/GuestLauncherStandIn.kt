// STAND-IN (stubs/): the guest launcher binaries libproot.so / libpsx.so that the app ships in its
// native-library folder. The stand-in is a POSIX shell script that hands on to Debian's `proot`
// (apt package proot): the options RuntimeProcessLauncher builds pass through, except the options
// only Termux's proot has (--kill-on-exit, --link2symlink); psx's --rootfs=/--cwd=/--bind= become
// -0 -r / -w / -b. Binds are kept, so guest paths are paths inside the rootfs. proot ignores TERM
// and HUP, so the script starts it in the background and ends it (and every guest process) with
// QUIT when it is told to end: closing a session ends the whole guest process tree. A background job
// of a non-interactive shell ignores INT and QUIT, so `env --default-signal` gives proot (and every
// guest program) their default actions back, and Ctrl-C interrupts guest programs. Debian's proot
// does not translate statx and faccessat2, so the kernel would look those guest paths up on the host
// (`ls -l` shows `-?????????`, `which` finds no guest-only program). proot runs under a seccomp filter
// (Debian's python3 with python3-seccomp) that answers ENOSYS to those two calls; the guest's C
// library then falls back to fstatat and faccessat, which proot translates. Python's start ignores
// SIGPIPE and SIGXFSZ, which an exec would keep, so the filter sets them back to their defaults first.
package app.zendanix.stubs

import android.content.Context
import app.zendanix.runtime.GuestEngines
import app.zendanix.runtime.RuntimeProcessLauncher
import java.io.File

object GuestLauncherStandIn {
    val SCRIPT: String = """
        #!/bin/sh
        # Stand-in for libproot.so / libpsx.so (see GuestLauncherStandIn.kt): hands on to Debian's proot.
        value=0 options=1
        for arg do
          shift
          if [ ${'$'}value = 1 ]; then
            value=0
          elif [ ${'$'}options = 1 ]; then
            case "${'$'}arg" in
              --kill-on-exit|--link2symlink) continue ;;
              --rootfs=*) set -- "${'$'}@" -0 -r "${'$'}{arg#--rootfs=}"; continue ;;
              --cwd=*) set -- "${'$'}@" -w "${'$'}{arg#--cwd=}"; continue ;;
              --bind=*) set -- "${'$'}@" -b "${'$'}{arg#--bind=}"; continue ;;
              -r|-w|-b) value=1 ;;
              -*) ;;
              *) options=0 ;;
            esac
          fi
          set -- "${'$'}@" "${'$'}arg"
        done
        filter='import errno, os, seccomp, signal, sys
        calls = seccomp.SyscallFilter(seccomp.ALLOW)
        calls.set_attr(seccomp.Attr.ACT_BADARCH, seccomp.ALLOW)
        for name in ("statx", "faccessat2"):
            calls.add_rule(seccomp.ERRNO(errno.ENOSYS), name)
        calls.load()
        signal.signal(signal.SIGPIPE, signal.SIG_DFL)
        signal.signal(signal.SIGXFSZ, signal.SIG_DFL)
        os.execvp(sys.argv[1], sys.argv[1:])'
        exec 3<&0
        env --default-signal=INT,QUIT /usr/bin/python3 -c "${'$'}filter" proot "${'$'}@" <&3 3<&- &
        pid=${'$'}!
        trap 'kill -QUIT ${'$'}pid 2>/dev/null' TERM HUP
        wait ${'$'}pid; status=${'$'}?
        while kill -0 ${'$'}pid 2>/dev/null; do wait ${'$'}pid; status=${'$'}?; done
        exit ${'$'}status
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
