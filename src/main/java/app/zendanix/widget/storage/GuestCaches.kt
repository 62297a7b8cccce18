package app.zendanix.widget.storage

/**
 * State of the in-guest dev cache probe: npm, the download cache, gradle, cargo,
 * maven and `/tmp`.
 */
sealed interface GuestCaches {
  data object Unavailable : GuestCaches
  data object NotProbed : GuestCaches
  /**
   * Entries may be empty, and any size may be null.
   */
  data class Sizes(val entries: List<GuestCacheEntry>) : GuestCaches
  data class Failed(val reason: String) : GuestCaches
}
