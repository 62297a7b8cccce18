package app.zendanix.files

/** Operations over several selected entries at once. */
object MultiSelectOps {
    /** The tally of a batch: how many entries went through and the names that failed, with why. */
    data class MultiOutcome(val done: Int = 0, val failed: List<String> = emptyList()) {
        fun plus(name: String, outcome: ExplorerOps.OpOutcome): MultiOutcome =
            if (outcome.success) copy(done = done + 1) else copy(failed = failed + "$name: ${outcome.message}")

        fun summary(verb: String): ExplorerOps.OpOutcome =
            if (failed.isEmpty()) ExplorerOps.OpOutcome.ok("$verb $done item${if (done == 1) "" else "s"}.")
            else ExplorerOps.OpOutcome.fail("$verb $done, ${failed.size} failed: ${failed.joinToString("; ")}")
    }

    /** Deletes each of [names] in [dir]. */
    fun executeDelete(area: StorageArea, dir: AreaPath, names: List<String>): ExplorerOps.OpOutcome =
        names.fold(MultiOutcome()) { acc, name ->
            acc.plus(name, ExplorerOps.executeDelete(area, ExplorerOps.composeChild(dir, name)))
        }.summary("Deleted")

    /** What deleting [names] in [dir] would also take: the folders among them and what they hold. */
    fun deleteWarnings(area: StorageArea, dir: AreaPath, names: List<String>): List<String> =
        names.mapNotNull { name ->
            val path = ExplorerOps.composeChild(dir, name)
            val entry = area.stat(path)
            if (entry?.kind == EntryKind.DIRECTORY) {
                val count = runCatching { area.list(path).size }.getOrDefault(0)
                "\"$name\" is a folder with $count item${if (count == 1) "" else "s"}; everything in it is deleted."
            } else {
                null
            }
        }
}
