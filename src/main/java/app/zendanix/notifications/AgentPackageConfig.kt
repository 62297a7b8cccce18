package app.zendanix.notifications

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The notification package's pure settings merge/remove logic. Pocket Shell merges JSON
 * (kotlinx.serialization) and TOML by hand so that each transform is idempotent per agent,
 * adjacent tools are preserved, and an unparseable config fails the flow *before* any write.
 *
 * All methods are pure String-in/String-out.
 */
object AgentPackageConfig {
    /** The message passed to the Claude Stop hook. */
    const val CLAUDE_STOP_MESSAGE = "Finished responding"

    /** Where the shared helper is installed on the guest. */
    const val CLAUDE_SCRIPT_GUEST_PATH = "/root/.claude/zendanix/notify.sh"

    /** The stable absolute path the Codex `notify` entry points at. */
    const val CODEX_NOTIFY_GUEST_PATH = "/var/lib/zendanix-agent/codex-notify"

    /** Markers identifying a Pocket-Shell-owned Claude hook entry, for idempotency + removal. */
    private const val CLAUDE_MARKER = "/.claude/zendanix/notify.sh"

    /** The pre-rename Pocket-Shell-owned Claude hook path, still recognized for removal. */
    private const val CLAUDE_LEGACY_MARKER = "/.claude/ps-osc9.sh"

    /** The fingerprint identifying Pocket-Shell-owned ZCode hooks. */
    private const val ZCODE_FINGERPRINT = "ps-notify"

    /** The full Stop-hook command Pocket Shell owns / recognizes. The `</dev/null` detaches the
     *  helper's stdin. */
    private fun claudeCommand(): String = "sh $CLAUDE_SCRIPT_GUEST_PATH \"$CLAUDE_STOP_MESSAGE\" </dev/null"

    private val pretty = Json { prettyPrint = true; prettyPrintIndent = "  " }

    /** Thrown when an existing config cannot be parsed; the apply flow aborts on this, pre-write. */
    class Unparseable(message: String) : Exception(message)

    @Throws(Unparseable::class)
    private fun parseObject(text: String): JsonObject {
        /**
         * An empty or missing file is treated as `{}`, so install can create settings from
         * nothing.
         */
        if (text.isBlank()) return JsonObject(emptyMap())
        return try {
            // A valid document whose top level is not an object also throws here, so it too
            // surfaces as Unparseable.
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw Unparseable("settings are not valid JSON: ${e.message}")
        }
    }

    // ---- Claude ----

    private fun isOurs(group: JsonElement): Boolean {
        // Matching runs on the serialized group, so a marker anywhere in it counts, and a user
        // hook sharing a group with ours is removed along with it.
        val raw = group.toString()
        return raw.contains(CLAUDE_MARKER) || raw.contains(CLAUDE_LEGACY_MARKER)
    }

    /**
     * Merge the Pocket Shell Stop hook into [settingsJson] non-destructively. Idempotent:
     * any prior Pocket-Shell-owned Stop entry is replaced, never duplicated. Preserves every other
     * top-level key, every other hooks group, and adds the iTerm fallback channel only if the
     * user has not already chosen one.
     */
    @Throws(Unparseable::class)
    fun claudeInstall(settingsJson: String): String {
        val root = parseObject(settingsJson)
        val hooks = root["hooks"] as? JsonObject ?: JsonObject(emptyMap())
        val stop = hooks["Stop"] as? JsonArray ?: JsonArray(emptyList())

        // Drop prior Pocket-Shell entries (idempotency), keep the user's other Stop hooks.
        val kept = stop.filterNot { isOurs(it) }

        val ours = buildJsonObject {
            put(
                "hooks",
                buildJsonArray {
                    add(
                        buildJsonObject {
                            put("type", "command")
                            put("command", claudeCommand())
                            put("timeout", 10)
                        },
                    )
                },
            )
        }
        // Our entry goes last; the user's Stop groups keep their order.
        val newStop = JsonArray(kept + ours)
        val newHooks = JsonObject(hooks + ("Stop" to newStop))
        var newRoot: JsonObject = JsonObject(root + ("hooks" to newHooks))
        // Only an absent key triggers the default; an explicit JSON null reads as JsonNull, not
        // Kotlin null, so it is kept.
        if (root["preferredNotifChannel"] == null) {
            newRoot = JsonObject(newRoot + ("preferredNotifChannel" to JsonPrimitive("iterm2")))
        }
        // The output always ends with a newline.
        return pretty.encodeToString(JsonObject.serializer(), newRoot) + "\n"
    }

    /**
     * Remove Pocket-Shell-owned entries from every hooks group, preserving all other settings.
     * Groups left empty are dropped, and the hooks key too once no group remains.
     */
    @Throws(Unparseable::class)
    fun claudeUninstall(settingsJson: String): String {
        val root = parseObject(settingsJson)
        // With no hooks object, the input comes back verbatim rather than re-encoded.
        val hooks = root["hooks"] as? JsonObject ?: return settingsJson
        val newHooks = hooks.mapValues { (_, value) ->
            if (value is JsonArray) {
                JsonArray(value.filterNot { isOurs(it) })
            } else {
                value
            }
        }.filterNot { (_, value) -> value is JsonArray && value.isEmpty() }
        val newRoot = if (newHooks.isEmpty()) {
            JsonObject(root - "hooks")
        } else {
            JsonObject(root + ("hooks" to JsonObject(newHooks)))
        }
        return pretty.encodeToString(JsonObject.serializer(), newRoot) + "\n"
    }

    /** True when [settingsJson] already carries the Pocket Shell Stop-hook entry. */
    fun claudeInstalled(settingsJson: String): Boolean {
        return try {
            val root = parseObject(settingsJson)
            val stop = (root["hooks"] as? JsonObject)?.get("Stop") as? JsonArray ?: return false
            // Only the current marker counts, so a file holding just the legacy entry reports
            // false and a reinstall replaces it.
            stop.any { it.toString().contains(CLAUDE_MARKER) }
        } catch (e: Unparseable) {
            false
        }
    }

    // ---- Codex ----

    private const val CODEX_NOTIFY_LINE = "notify = [\"$CODEX_NOTIFY_GUEST_PATH\"]"

    private val notifyKey = Regex("""^\s*notify\s*=""", RegexOption.MULTILINE)

    /** True when a user-owned Codex `notify` key exists (and is not Pocket Shell's). */
    fun codexHasOtherNotify(toml: String): Boolean =
        notifyKey.containsMatchIn(toml) && !toml.contains(CODEX_NOTIFY_GUEST_PATH)

    /** True when the Pocket Shell `notify` entry is present. */
    fun codexInstalled(toml: String): Boolean = toml.contains(CODEX_NOTIFY_GUEST_PATH)

    /**
     * Insert the Pocket Shell `notify` entry, conservatively: never reformat the TOML, never
     * overwrite an existing `notify` key (Pocket Shell only appends when no notify is configured).
     * Idempotent: re-running on an installed file is a no-op.
     * Placed before the first table header so it lands in the root scope, not inside a table.
     */
    fun codexInstall(toml: String): String {
        // Matches any `notify =` line, including one inside a table and our own, so a rerun
        // returns the text unchanged.
        if (notifyKey.containsMatchIn(toml)) return toml // user-owned or already ours — never clobber
        // Also matches `[[` array-of-tables headers. Because `\s` spans newlines, the match can
        // begin at blank lines above the header, so the line goes in before them.
        val tableHeader = Regex("""^\s*\[""", RegexOption.MULTILINE).find(toml)
        return if (tableHeader == null) {
            // Example: "a = 1\n\n" becomes "a = 1\nnotify = [...]\n"; blank input yields only the
            // notify line.
            toml.trimEnd('\n') + (if (toml.isBlank()) "" else "\n") + CODEX_NOTIFY_LINE + "\n"
        } else {
            toml.substring(0, tableHeader.range.first) + CODEX_NOTIFY_LINE + "\n" + toml.substring(tableHeader.range.first)
        }
    }

    /** Remove only a Pocket-Shell-owned `notify` line; a user entry is left untouched. */
    fun codexUninstall(toml: String): String =
        toml.lines().filterNot { it.trim() == CODEX_NOTIFY_LINE }.joinToString("\n")

    // ---- ZCode ----

    /** True when the ZCode settings already carry a Pocket Shell notification hook. */
    fun zcodeInstalled(configJson: String): Boolean {
        return try {
            val hooks = (parseObject(configJson)["hooks"] as? JsonObject)?.get("events") as? JsonObject
                ?: return false
            // The fingerprint may appear anywhere in an event's serialized value.
            hooks.values.any { it.toString().contains(ZCODE_FINGERPRINT) }
        } catch (e: Unparseable) {
            false
        }
    }

    /** Remove only Pocket-Shell-owned ZCode hooks, preserving every other setting and hook. */
    @Throws(Unparseable::class)
    fun zcodeUninstall(configJson: String): String {
        val root = parseObject(configJson)
        val hooks = root["hooks"] as? JsonObject ?: return configJson
        val events = hooks["events"] as? JsonObject ?: return configJson
        val newEvents = JsonObject(
            events.mapValues { (_, value) ->
                if (value is JsonArray) {
                    JsonArray(value.filterNot { it.toString().contains(ZCODE_FINGERPRINT) })
                } else {
                    value
                }
            }.filterNot { (_, value) -> value is JsonArray && value.isEmpty() },
        )
        // Emptied events stay under hooks; unlike the Claude path, the hooks key is never dropped.
        val newHooks = JsonObject(hooks + ("events" to newEvents))
        return pretty.encodeToString(JsonObject.serializer(), JsonObject(root + ("hooks" to newHooks))) + "\n"
    }
}
