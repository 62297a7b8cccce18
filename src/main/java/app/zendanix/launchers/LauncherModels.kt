package app.zendanix.launchers

import app.zendanix.apps.CommandApp
import app.zendanix.companion.CompanionDef
import app.zendanix.companion.CompanionValidation

/** The first whitespace-delimited token of the tool's trimmed command line. */
fun CustomTool.commandHead(): String =
    command.trim().split(Regex("""\s+""")).first()

/** The visible (non-hidden) companions, order preserved. */
fun visibleCompanions(defs: List<CompanionDef>, hiddenIds: Set<String>): List<CompanionDef> =
    defs.filter { it.id !in hiddenIds }

/**
 * The full visible tool pool — built-ins first (in registry order), then custom
 * tools (in list order) — minus the hidden-id set.
 *
 * [hiddenIds] accepts both builtin and custom ids; a hidden id simply excludes
 * that tile.
 */
fun visibleTools(
    registry: List<CommandApp>,
    customTools: List<CustomTool>,
    hiddenIds: Set<String>,
): List<ToolLauncher> {
    val builtins = registry
        .filter { it.id !in hiddenIds }
        .map { ToolLauncher.Builtin(it) }
    val customs = customTools
        .filter { it.id !in hiddenIds }
        .map { ToolLauncher.Custom(it) }
    // Built-ins always precede customs, and each group keeps its input order. A hidden id removes
    // every tile carrying it, built-in or custom.
    return builtins + customs
}

/**
 * Appends every built-in companion ([BuiltInCompanions.SEEDS]) whose id is not
 * already present in [existing]. A stored companion under a seed id is kept as
 * it is; seeds whose host does not normalize to a URL are skipped.
 */
fun mergeBuiltInCompanionSeeds(existing: List<CompanionDef>): List<CompanionDef> {
    // Existing entries come first, unchanged. Missing seeds are appended in SEEDS order, so a
    // second call adds nothing.
    val present = existing.map { it.id }.toSet()
    val builtIns = BuiltInCompanions.SEEDS
        .filter { it.id !in present }
        .mapNotNull { seed ->
            CompanionValidation.normalizeUrl(seed.host)?.let {
                CompanionDef(seed.id, seed.name, it)
            }
        }
    return existing + builtIns
}
