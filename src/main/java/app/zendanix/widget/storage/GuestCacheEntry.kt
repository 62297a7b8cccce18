package app.zendanix.widget.storage

/** One probed guest cache and its on-disk size in kilobytes, if known. */
data class GuestCacheEntry(val name: String, val kilobytes: Long?)
