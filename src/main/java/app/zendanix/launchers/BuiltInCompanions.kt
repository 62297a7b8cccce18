package app.zendanix.launchers

/**
 * The companions ZendaNix ships: ChatGPT, Claude, Z.ai, GitHub.
 *
 * Each id is namespaced (`builtin-*`) so a seed does not collide with a
 * user-created companion's id.
 *
 * This is the one place these services are defined. Edit here, nowhere else.
 */
object BuiltInCompanions {

    /** A built-in companion seed; the URL is normalized when it is merged. */
    data class Seed(val id: String, val name: String, val host: String)

    /**
     * Seeds are appended in this order when missing from storage. Ids must stay distinct, because
     * SEED_IDS would collapse duplicates into one.
     */
    val SEEDS: List<Seed> = listOf(
        Seed("builtin-chatgpt", "ChatGPT", "chatgpt.com"),
        Seed("builtin-claude", "Claude", "claude.ai"),
        Seed("builtin-zai", "Z.ai", "z.ai"),
        Seed("builtin-github", "GitHub", "github.com"),
    )

    /** The built-in ids, for callers that must recognize them. */
    val SEED_IDS: Set<String> = SEEDS.map { it.id }.toSet()
}
