package app.zendanix.ui.brand

/**
 * Process-wide latch recording that the boot animation has already played,
 * so a recreated Activity does not play it again.
 */
object BootGate {
    /**
     * Volatile makes a write on one thread visible to reads on any other.
     */
    @Volatile
    var played: Boolean = false
}
