/*
 * Installs, removes and reports notification hooks for the agents listed in ids by editing their
 * config files under the rootfs home and copying bridge scripts out of the bundled assets. status
 * reads each config's text and leaves detection to AgentPackageConfig. install and uninstall pick
 * a branch by id and turn exceptions into an Outcome instead of throwing. Config rewrites go
 * through writeAtomically. The Codex and ZCode installs stage executables into the shared
 * bridgeDir through stageBridge.
 */
package app.zendanix.notifications

import app.zendanix.terminal.AgentSignalAdapters
import java.io.File

/**
 * The mechanism behind the opt-in notification packages. "This shell" is the proot rootfs we
 * install onto — every tool it changes touches files inside [rootfs] and nothing else.
 *
 * Each package takes effect after the agent restarts and can be uninstalled again.
 */
class AgentNotificationPackages(
    private val rootfs: File,
    /** Asset reader over ZendaNix's bundled assets. */
    private val asset: (String) -> ByteArray?,
) {
    /** Everything a package's status needs, resolved once. */
    data class Info(
        val id: String,
        val name: String,
        val summary: String,
        val state: State,
        /** Non-null when installing has a consequence the UI must show the user. */
        val note: String? = null,
    )

    enum class State { INSTALLED, NOT_INSTALLED, AGENT_MISSING }

    /**
     * Result handed back to the UI: ok is false for refusals and for caught exceptions, and
     * message is shown as is.
     */
    data class Outcome(val ok: Boolean, val message: String)

    /**
     * Root's home directory inside the rootfs; every agent config path below is resolved against
     * it.
     */
    private val home = File(rootfs, "root")
    /**
     * Shared by the Codex and ZCode installs, which both stage ps-notify here from the same asset.
     */
    private val bridgeDir = File(rootfs, "var/lib/zendanix-agent")

    /**
     * Order follows ids, so the UI sees claude, codex, zcode.
     */
    fun list(): List<Info> = ids.map { status(it) }

    val ids = listOf("claude", "codex", "zcode")

    /**
     * Unknown ids throw IllegalStateException through error, whereas install and uninstall return
     * a failed Outcome for them.
     */
    fun status(id: String): Info = when (id) {
        "claude" -> {
            val settings = File(home, ".claude/settings.json")
            val script = File(home, ".claude/zendanix/notify.sh")
            // INSTALLED needs both files plus the hook in settings; settings that still hold the
            // hook but lack the deployed script count as NOT_INSTALLED.
            val state = when {
                !settings.isFile -> State.NOT_INSTALLED
                !script.isFile -> State.NOT_INSTALLED
                AgentPackageConfig.claudeInstalled(settings.readText()) -> State.INSTALLED
                else -> State.NOT_INSTALLED
            }
            Info(
                id, "Claude Code",
                "Alert when Claude finishes. Approval and idle alerts use Claude's own channel.",
                state,
            )
        }
        "codex" -> {
            val config = File(home, ".codex/config.toml")
            // A missing config is checked as empty text, so detection still runs.
            val text = if (config.isFile) config.readText() else ""
            // The note appears when the user has their own notify handler, the same condition
            // under which installCodex refuses to install.
            Info(
                id, "Codex",
                "Alert when a Codex turn completes.",
                if (AgentPackageConfig.codexInstalled(text)) State.INSTALLED else State.NOT_INSTALLED,
                note = if (AgentPackageConfig.codexHasOtherNotify(text)) {
                    "You already have your own notify handler; it is kept and not replaced."
                } else null,
            )
        }
        "zcode" -> {
            val config = File(home, ".zcode/cli/config.json")
            Info(
                id, "ZCode",
                "Alert on turn end, permission requests and input waits.",
                if (config.isFile && AgentPackageConfig.zcodeInstalled(config.readText()))
                    State.INSTALLED else State.NOT_INSTALLED,
            )
        }
        else -> error("unknown package '$id'")
    }

    /**
     * Unparseable is caught ahead of the general handler so it gets the "untouched" wording.
     */
    fun install(id: String): Outcome = try {
        when (id) {
            "claude" -> installClaude()
            "codex" -> installCodex()
            "zcode" -> installZCode()
            else -> Outcome(false, "Unknown package '$id'")
        }
    } catch (unparseable: AgentPackageConfig.Unparseable) {
        Outcome(false, "Left your config untouched — ${unparseable.message}")
    } catch (e: Exception) {
        // A null message falls back to the class name, e.g. "Could not install:
        // NullPointerException".
        Outcome(false, "Could not install: ${e.message ?: e.javaClass.simpleName}")
    }

    fun uninstall(id: String): Outcome = try {
        when (id) {
            "claude" -> {
                val settings = File(home, ".claude/settings.json")
                // Settings are rewritten only if present. The script delete quietly returns false
                // when the file is already gone.
                if (settings.isFile) writeAtomically(settings, AgentPackageConfig.claudeUninstall(settings.readText()))
                File(home, ".claude/zendanix/notify.sh").delete()
                File(home, ".claude/zendanix").delete() // only if empty; deleteRecursively not wanted
                Outcome(true, "Claude Code notifications removed")
            }
            "codex" -> {
                val config = File(home, ".codex/config.toml")
                // Only config.toml is rewritten; staged bridge files and hooks.json stay in place.
                if (config.isFile) writeAtomically(config, AgentPackageConfig.codexUninstall(config.readText()))
                Outcome(true, "Codex notifications removed")
            }
            "zcode" -> {
                val config = File(home, ".zcode/cli/config.json")
                if (config.isFile) writeAtomically(config, AgentPackageConfig.zcodeUninstall(config.readText()))
                Outcome(true, "ZCode notifications removed")
            }
            else -> Outcome(false, "Unknown package '$id'")
        }
    } catch (unparseable: AgentPackageConfig.Unparseable) {
        Outcome(false, "Left your config untouched — ${unparseable.message}")
    } catch (e: Exception) {
        Outcome(false, "Could not remove: ${e.message ?: e.javaClass.simpleName}")
    }

    /**
     * Nothing is written until the asset exists and claudeInstall has produced the merged
     * settings; an Unparseable thrown there leaves the disk unchanged.
     */
    private fun installClaude(): Outcome {
        val script = asset("agentbridge/claude-notify.sh")
            ?: return Outcome(false, "The Claude package is missing from this build")
        val settings = File(home, ".claude/settings.json")
        val source = if (settings.isFile) settings.readText() else ""

        // Preflight before writing anything: a failed install must not leave a half-set-up tool.
        val merged = AgentPackageConfig.claudeInstall(source)

        val deployed = File(home, ".claude/zendanix/notify.sh")
        deployed.parentFile?.mkdirs()
        deployed.writeBytes(script)
        deployed.setExecutable(true)

        if (settings.isFile) {
            // A backup is taken only when earlier settings existed. Because it is never
            // overwritten, later reinstalls keep the very first copy.
            val backup = File(settings.parentFile, "settings.json.pre-zendanix")
            if (!backup.exists()) settings.copyTo(backup) // keep the first version only
        }
        writeAtomically(settings, merged)
        return Outcome(true, "Claude Code will alert you when it finishes. Restart Claude to apply.")
    }

    private fun installCodex(): Outcome {
        val script = asset("agentbridge/codex-notify")
            ?: return Outcome(false, "The Codex package is missing from this build")

        val config = File(home, ".codex/config.toml")
        val source = if (config.isFile) config.readText() else ""

        // A notify handler the user set up themselves is left alone.
        if (AgentPackageConfig.codexHasOtherNotify(source)) {
            return Outcome(false, "You already have your own notify handler in config.toml — kept, not replaced")
        }

        stageBridge("codex-notify", script)
        // ps-notify is optional; a build without that asset skips it.
        asset("agentbridge/ps-notify")?.let { stageBridge("ps-notify", it) }

        config.parentFile?.mkdirs()
        writeAtomically(config, AgentPackageConfig.codexInstall(source))

        // An existing hooks.json, the user's or a previous install's, is never overwritten.
        File(home, ".codex/hooks.json").let { hooks ->
            if (!hooks.exists()) asset("agentbridge/codex-hooks.json")?.let { hooks.writeBytes(it) }
        }
        return Outcome(true, "Codex will alert you when a turn completes. Restart Codex to apply.")
    }

    private fun installZCode(): Outcome {
        val config = File(home, ".zcode/cli/config.json")
        // ZCode must already have made its config; unlike Claude and Codex, no file is created
        // here.
        if (!config.isFile) {
            return Outcome(false, "ZCode has not been run here yet (no ~/.zcode/cli/config.json)")
        }
        asset("agentbridge/ps-notify")?.let { stageBridge("ps-notify", it) }

        // An unchanged result for a config without the hooks means it could not be read.
        val source = config.readText()
        val merged = AgentSignalAdapters.installZCodeRealHooks(source)
        if (merged == source && !AgentPackageConfig.zcodeInstalled(source)) {
            return Outcome(false, "Could not read ZCode's config — left untouched")
        }
        if (merged != source) writeAtomically(config, merged)
        return Outcome(true, "ZCode will alert you on turn end and approvals. Restart ZCode to apply.")
    }

    /** Copies a bridge executable into the rootfs so hooks have something to run. */
    private fun stageBridge(name: String, bytes: ByteArray) {
        // Runs on every call, and writeBytes replaces any earlier copy of the same name.
        bridgeDir.mkdirs()
        val out = File(bridgeDir, name)
        out.writeBytes(bytes)
        out.setExecutable(true)
    }

    /** Write-then-rename, so a crash mid-write cannot leave a truncated config behind. */
    private fun writeAtomically(target: File, text: String) {
        target.parentFile?.mkdirs()
        // The temp file, e.g. config.toml.tmp, sits in the target's directory so the rename stays
        // within one directory.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeText(text)
        // If renameTo returns false, the text is written straight into the target and the temp
        // file is removed.
        if (!tmp.renameTo(target)) {
            target.writeText(text)
            tmp.delete()
        }
    }
}
