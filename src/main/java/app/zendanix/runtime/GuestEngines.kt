package app.zendanix.runtime

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Which guest-engine binary a session command should launch, and the `libpsx.so` self-test
 * that gates the psx engine.
 *
 * `libpsx.so` is looked up as a native library in
 * [android.content.pm.ApplicationInfo.nativeLibraryDir]; when it is missing, or the preference
 * is [PREFERENCE_PROOT], or its self-test has not passed, sessions stay on proot.
 */
object GuestEngines {
    private const val PREFS = "zendanix_runtime_engine"
    private const val KEY_PREFERENCE = "preference"

    const val PSX_LIB = "libpsx.so"
    const val PREFERENCE_PSX = "psx"
    const val PREFERENCE_PROOT = "proot"

    const val ENGINE_ENV = "PS_ENGINE"
    const val ENGINE_ENV_FAST = "fast"
    const val ENGINE_ENV_COMPAT = "compat"
    const val ENGINE_ENV_FILE = "/etc/zendanix-engine.sh"

    private const val PROFILE_PATH = "root/.profile"
    private const val PROFILE_BEGIN = "# BEGIN ZendaNix managed prompt"
    private const val PROFILE_END = "# END ZendaNix managed prompt"
    private const val LEGACY_BANNER_PATH = "etc/profile.d/30-zendanix-engine.sh"

    /** Block appended to the rootfs's /etc/bash.bashrc so interactive bash shells source the
     * engine banner. */
    private const val BASHRC_PATH = "etc/bash.bashrc"
    private const val BASHRC_BEGIN = "# BEGIN ZendaNix engine prompt"
    private const val BASHRC_END = "# END ZendaNix engine prompt"
    private const val BASHRC_BLOCK =
        "$BASHRC_BEGIN\n[ -r $ENGINE_ENV_FILE ] && . $ENGINE_ENV_FILE\n$BASHRC_END\n"

    /** Shell snippet that tags the prompt with the launch engine (`fast`/`compat`) and puts the
     * GPU pack's bin directory on PATH. `§` stands in for `$` and is replaced after trimming. */
    private val BANNER_SCRIPT: String = ("""
        # ZendaNix: shows which launch engine this terminal tab runs on, e.g. root@zendanix[fast]:~#.
        # bash sources it from /etc/bash.bashrc, other interactive shells through ENV. Written by the app at every
        # session start.
        case "§{PS_ENGINE:-}" in
          fast|compat)
            case "§PS1" in
              *"[§PS_ENGINE]"*) ;;
              '§{debian_chroot:+(§debian_chroot)}\u@\h:\w\§ '|'zendanix:\w# ') PS1="\u@zendanix[§PS_ENGINE]:\w\\\§ " ;;
              *) PS1="[§PS_ENGINE] §PS1" ;;
            esac ;;
        esac
        # GPU pack (when installed): puts ps-gpu (run one Vulkan program on the device GPU) and ps-glbench on PATH.
        case ":§PATH:" in
          *:/extra/gui/native/gpu/bin:*) ;;
          *) [ -d /extra/gui/native/gpu/bin ] && PATH="§PATH:/extra/gui/native/gpu/bin" ;;
        esac
        """.trimIndent() + "\n").replace('§', '$')

    private const val PROFILE_BLOCK = "$PROFILE_BEGIN\n" +
        "export PS1=\"zendanix\${PS_ENGINE:+[\$PS_ENGINE]}:\\w# \"\n"

    /** Rewrites only the text between the managed-prompt markers in /root/.profile; the rest of
     * the file is left as it is. Nothing happens when the markers are missing. */
    fun ensureManagedPrompt(rootfsDir: File) {
        val profile = File(rootfsDir, PROFILE_PATH)
        if (!profile.isFile) return
        val body = profile.readText()
        val begin = body.indexOf(PROFILE_BEGIN)
        val end = body.indexOf(PROFILE_END)
        if (begin < 0 || end < begin) return
        val updated = body.substring(0, begin) + PROFILE_BLOCK + body.substring(end)
        if (updated != body) profile.writeText(updated)
    }

    fun ensureEngineBanner(rootfsDir: File) {
        File(rootfsDir, LEGACY_BANNER_PATH).delete()
        ensureManagedPrompt(rootfsDir)
        ensureBashHook(rootfsDir)
        val banner = File(rootfsDir, BANNER_PATH)
        if (banner.isFile && banner.readText() == BANNER_SCRIPT) return
        banner.parentFile?.mkdirs()
        banner.writeText(BANNER_SCRIPT)
    }

    fun ensureBashHook(rootfsDir: File) {
        val bashrc = File(rootfsDir, BASHRC_PATH)
        if (!bashrc.isFile) return
        val body = bashrc.readText()
        if (body.contains(BASHRC_BEGIN)) return
        val separator = if (body.endsWith("\n") || body.isEmpty()) "" else "\n"
        bashrc.writeText(body + separator + BASHRC_BLOCK)
    }

    private const val BANNER_PATH = "etc/zendanix-engine.sh"

    /** Pure decision: psx is used exactly when the `.so` ships, the preference is not
     * `proot`, and the recorded self-test has passed. `selfTestPassed`: `null` = not run yet,
     * `true`/`false` = the verdict. */
    fun choose(preference: String?, psxShipped: Boolean, selfTestPassed: Boolean?): GuestEngine =
        if (psxShipped && preference != PREFERENCE_PROOT && selfTestPassed == true) {
            GuestEngine.PSX
        } else {
            GuestEngine.PROOT
        }

    /** The `.so` location Android's installer materializes app native libs at. */
    fun psxFile(nativeLibraryDir: String): File = File(nativeLibraryDir, PSX_LIB)

    fun isShipped(context: Context): Boolean =
        psxFile(context.applicationContext.applicationInfo.nativeLibraryDir).isFile

    fun preference(context: Context): String =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PREFERENCE, PREFERENCE_PSX)
            .let { if (it == PREFERENCE_PROOT) PREFERENCE_PROOT else PREFERENCE_PSX }

    fun setPreference(context: Context, value: String) {
        require(value == PREFERENCE_PSX || value == PREFERENCE_PROOT) { "unknown engine preference: $value" }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PREFERENCE, value).apply()
    }

    /** The engine command sessions should use right now: shipped + preferred + verified. */
    fun select(context: Context): GuestEngine {
        val appContext = context.applicationContext
        val lib = psxFile(appContext.applicationInfo.nativeLibraryDir)
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val preference = prefs.getString(KEY_PREFERENCE, PREFERENCE_PSX)
        return choose(preference, lib.isFile, recordedVerdict(prefs, appContext, lib))
    }

    /** "ok"/"fail"-prefixed cached verdict for the current package update time and `.so` size. */
    private fun recordedVerdict(prefs: SharedPreferences, appContext: Context, lib: File): Boolean? {
        return when (prefs.getString(verdictKey(appContext, lib), null)?.substringBefore(':')) {
            "ok" -> true
            "fail" -> false
            else -> null
        }
    }

    /** The verdict key is built from the package update time and the `.so` size, so an app
     * update or an engine change forces a re-test. */
    private fun verdictKey(appContext: Context, lib: File): String {
        val updated = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)
        return "selftest_${updated}_${lib.length()}"
    }

    /** The last recorded self-test failure reason, if the verdict was a failure. */
    fun lastFailure(context: Context): String {
        val appContext = context.applicationContext
        val lib = psxFile(appContext.applicationInfo.nativeLibraryDir)
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val recorded = prefs.getString(verdictKey(appContext, lib), null) ?: return ""
        return if (recorded.startsWith("fail")) recorded.substringAfter(':', "") else ""
    }

    private const val SELF_TEST_TIMEOUT_SECONDS = 20L

    /**
     * Returns the cached self-test verdict for the current package update time and `.so` size;
     * a cached verdict is returned even when the library is no longer present. Otherwise, if the
     * library exists, runs the self-test inside [rootfsDir] and records its result.
     */
    fun verify(context: Context, rootfsDir: File): Boolean {
        val appContext = context.applicationContext
        val lib = psxFile(appContext.applicationInfo.nativeLibraryDir)
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        recordedVerdict(prefs, appContext, lib)?.let { return it }
        if (!lib.isFile) return false
        val key = verdictKey(appContext, lib)
        val result = runSelfTest(lib, rootfsDir)
        prefs.edit().putString(key, result).apply()
        return result == "ok"
    }

    /**
     * Runs the binary on a short shell command inside the rootfs with an explicit environment and
     * stderr merged into stdout. Passes ("ok") when it exits 0 and its first non-blank lines are
     * `psx-ok`, `0` (uid) and `/etc/os-release`; otherwise returns a "fail:"-prefixed reason.
     */
    private fun runSelfTest(lib: File, rootfsDir: File): String {
        return runCatching {
            val process = ProcessBuilder(
                lib.absolutePath,
                "--rootfs=${rootfsDir.absolutePath}",
                "--cwd=/root",
                "/bin/sh", "-c", "echo psx-ok; id -u; ls /etc/os-release",
            ).apply {
                environment().apply {
                    clear()
                    put("HOME", "/root")
                    put("PATH", RuntimeProcessLauncher.GUEST_PATH)
                    put("TERM", "xterm-256color")
                    put("LANG", "C.UTF-8")
                    put("TMPDIR", "/tmp")
                }
                redirectErrorStream(true)
            }.start()
            val outRef = AtomicReference("")
            val reader = Thread {
                runCatching { outRef.set(process.inputStream.bufferedReader().readText()) }
            }.apply { isDaemon = true; start() }
            if (!process.waitFor(SELF_TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                "fail:timed out"
            } else {
                reader.join(TimeUnit.SECONDS.toMillis(SELF_TEST_TIMEOUT_SECONDS))
                val out = outRef.get()
                val lines = out.lines().map { it.trim() }.filter { it.isNotEmpty() }
                when {
                    process.exitValue() == 0 && lines.take(3) == listOf("psx-ok", "0", "/etc/os-release") -> "ok"
                    else -> "fail:exit ${process.exitValue()}: ${out.take(200).replace('\n', ' ')}"
                }
            }
        }.getOrElse { "fail:${it.javaClass.simpleName}: ${it.message}" }
    }
}
