package app.zendanix.terminal

import app.zendanix.notifications.AgentPackageConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Puts the ZendaNix signal hooks into an agent's own hook configuration. */
object AgentSignalAdapters {
    private const val PS_NOTIFY = "/var/lib/zendanix-agent/ps-notify"

    /** ZCode's hook events and the signal each one sends. Input waits have no ZCode event. */
    private val zcodeEvents = listOf("Stop" to "turn", "PermissionRequest" to "permission")

    private val pretty = Json { prettyPrint = true; prettyPrintIndent = "  " }

    /**
     * Adds one hook group per event to ZCode's `hooks.events` (ZCode runs config hooks only with
     * `hooks.enabled`), leaving the user's groups in place. Returns [configJson] unchanged when it
     * does not parse or already carries the hooks.
     */
    fun installZCodeRealHooks(configJson: String): String {
        if (AgentPackageConfig.zcodeInstalled(configJson)) return configJson
        val root = runCatching { Json.parseToJsonElement(configJson).jsonObject }.getOrNull() ?: return configJson
        val hooks = root["hooks"] as? JsonObject ?: JsonObject(emptyMap())
        val events = hooks["events"] as? JsonObject ?: JsonObject(emptyMap())
        val added = zcodeEvents.associate { (event, word) ->
            val group = buildJsonObject {
                put(
                    "hooks",
                    buildJsonArray {
                        add(buildJsonObject { put("type", "command"); put("command", "$PS_NOTIFY $word") })
                    },
                )
            }
            event to JsonArray(((events[event] as? JsonArray) ?: JsonArray(emptyList())) + group)
        }
        val newHooks = JsonObject(hooks + ("enabled" to JsonPrimitive(true)) + ("events" to JsonObject(events + added)))
        return pretty.encodeToString(JsonObject.serializer(), JsonObject(root + ("hooks" to newHooks))) + "\n"
    }
}
