package app.zendanix.companion

/**
 * Why a companion page failed: the page failed to load, or its renderer
 * went away.
 */
enum class CompanionFailureKind { LOAD_ERROR, RENDERER_GONE }
