package app.zendanix.apps

import app.zendanix.terminal.AgentLaunchRecords
import java.util.Base64

/** The executable checked for this tile, derived from the tile's command. */
fun CommandApp.probeName(): String = launchCommand.first()

/**
 * Guest-side launch chain: runs [launchCommand], and on exit hands the PTY to
 * a login shell instead of closing it.
 *
 * Args made only of safe characters are emitted raw; any other arg is wrapped
 * in single quotes.
 */
fun guestLaunchChain(launchCommand: List<String>, guestShell: String): String {
    // For example, ["npx", "my tool"] renders as npx 'my tool'.
    val rendered = launchCommand.joinToString(" ") { arg ->
        if (arg.matches(Regex("[A-Za-z0-9._/+%-]+"))) arg else "'$arg'"
    }
    // The ";" hands over to the login shell even when the command fails.
    return "$rendered; exec $guestShell -l"
}

fun guestLaunchChainWithRecords(
    launchCommand: List<String>,
    guestShell: String,
    guestRecordFile: String,
    agentCommandOverride: String? = null,
    prepSnippet: String? = null,
): String {
    val rendered = launchCommand.joinToString(" ") { arg ->
        if (arg.matches(Regex("[A-Za-z0-9._/+%-]+"))) arg else "'$arg'"
    }
    // launchCommand.first() throws on an empty list.
    return AgentLaunchRecords.launchChain(
        rendered,
        launchCommand.first(),
        guestShell,
        guestRecordFile,
        agentCommandOverride,
        prepSnippet,
    )
}

/** Guest-side chain that opens a login shell in [directory]. */
fun guestTerminalChain(directory: String, guestShell: String): String {
    // The "--" keeps a directory that starts with "-" from being read as an option.
    return "cd -- ${directory.posixSingleQuoted()} && exec $guestShell -l"
}

/**
 * For example, it's becomes 'it'\''s': close the quote, add an escaped quote, reopen.
 */
private fun String.posixSingleQuoted(): String =
    "'" + replace("'", "'\\''") + "'"

/** Guest-side custom-command chain: the command run raw so its && chains
 *  work, then the PTY is handed to the guest login shell either way. */
fun guestCustomCommandChain(command: String, guestShell: String): String =
    "$command; exec $guestShell -l"

/**
 * Guest-side install chain: announces the install, prints the optional
 * attribution note and the command, runs it, then points to tapping the tile
 * again and hands the PTY to a login shell.
 */
fun guestInstallChain(
    displayName: String,
    installCommand: String,
    guestShell: String,
    attribution: String? = null,
): String {
    val note = attribution?.let { "echo \"note: $it\"; " } ?: ""
    return "echo \"ZendaNix · installing $displayName\"; $note" +
        "echo \"$ $installCommand\"; $installCommand; " +
        "echo; echo \"Install step finished — if it succeeded, tap the $displayName tile again to launch.\"; " +
        "exec $guestShell -l"
}

/**
 * Install-script execution: the script rides the command line as base64
 * (`printf %s <b64> | base64 -d | sh -x`) and runs under `sh -x` so every
 * step traces itself.
 */
fun guestInstallScriptChain(
    displayName: String,
    installScript: String,
    guestShell: String,
    attribution: String? = null,
): String {
    // The encoded alphabet has no spaces or quotes, so the payload goes unquoted and " | base64
    // -d" cannot occur inside it. Java's basic decoder accepts the missing padding.
    val payload = Base64.getEncoder()
        .withoutPadding()
        .encodeToString(installScript.toByteArray(Charsets.UTF_8))
    val note = attribution?.let { "echo \"note: $it\"; " } ?: ""
    return "echo \"ZendaNix · installing $displayName\"; $note" +
        "printf %s $payload | base64 -d | sh -x; " +
        "echo; echo \"Install step finished — if it succeeded, tap the $displayName tile again to launch.\"; " +
        "exec $guestShell -l"
}

/**
 * The decoded script of a chain built by [guestInstallScriptChain], or null
 * if the chain carries no base64 payload.
 */
fun decodeInstallScriptPayload(chain: String): String? {
    val marker = "printf %s "
    // A missing marker makes indexOf return -1, so from becomes marker.length - 1 and the check
    // below returns null.
    val from = chain.indexOf(marker) + marker.length
    val endMarker = " | base64 -d"
    val to = chain.indexOf(endMarker, from)
    if (from < marker.length || to <= from) return null
    return Base64.getDecoder()
        .decode(chain.substring(from, to))
        .toString(Charsets.UTF_8)
}

/**
 * The registry filtered to apps whose executable is a key of the resolved
 * [paths] map.
 */
fun availableCommandApps(paths: Map<String, String>): List<CommandApp> =
    CommandAppCatalog.registry.filter { paths.containsKey(it.probeName()) }
