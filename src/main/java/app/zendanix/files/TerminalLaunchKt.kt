@file:JvmName("TerminalLaunchKt")

package app.zendanix.files

/**
 * Whether "Open Terminal Here" is available for an area of the given [kind].
 * For [AreaKind.GUEST_LINUX] it returns null; for any Android-backed area it
 * returns [TerminalLaunchSupport.ANDROID_BOUNDARY_MESSAGE] explaining why the
 * launch is not possible.
 */
fun openTerminalHereProblem(kind: AreaKind): String? =
    when (kind) {
        // No else branch, so a new AreaKind makes this when fail to compile until it is
        // classified.
        AreaKind.GUEST_LINUX -> null
        AreaKind.ANDROID_SHELF,
        AreaKind.ANDROID_DOCUMENT_TREE -> TerminalLaunchSupport.ANDROID_BOUNDARY_MESSAGE
    }

/**
 * The directory to open a terminal in for the current selection: the child of
 * [browsed] named by [selectedName] when that entry is a directory. Returns null
 * when no entry has that name or the named entry is not a directory.
 */
fun terminalLaunchDirectory(
    browsed: AreaPath,
    entries: List<FsEntry>,
    selectedName: String,
): AreaPath? {
    // If names repeat, the first match wins. A name that is absent returns null before the kind
    // check.
    val kind = entries.firstOrNull { it.name == selectedName }?.kind ?: return null
    if (kind != EntryKind.DIRECTORY) {
        return null
    }
    return ExplorerOps.composeChild(browsed, selectedName)
}
