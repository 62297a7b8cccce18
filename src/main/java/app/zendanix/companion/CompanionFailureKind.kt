package app.zendanix.companion

/**
 * Why a companion page failed: the page failed to load, or its renderer
 * went away.
 */
enum class CompanionFailureKind { LOAD_ERROR, RENDERER_GONE }

/** The error view's heading for a failure of [kind]. */
fun failureTitle(kind: CompanionFailureKind): String = when (kind) {
    CompanionFailureKind.LOAD_ERROR -> "Page failed to load"
    CompanionFailureKind.RENDERER_GONE -> "Page stopped"
}

/** What the user can try for a failure of [kind]. */
fun failureHint(kind: CompanionFailureKind): String = when (kind) {
    CompanionFailureKind.LOAD_ERROR -> "Check the address and your connection, then reload."
    CompanionFailureKind.RENDERER_GONE -> "The page's renderer went away. Reload to start it again."
}
