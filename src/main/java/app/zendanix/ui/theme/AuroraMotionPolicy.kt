package app.zendanix.ui.theme

/**
 * How the aurora backdrop should animate; [AuroraMotion.resolve] maps the
 * system signals onto it.
 *
 *  - [ANIMATED] — the blobs drift continuously.
 *  - [STATIC]   — a single still frame.
 */
enum class AuroraMotionPolicy { ANIMATED, STATIC }
