package app.zendanix.widget.storage

/** Cache directories the probe measures, keyed by the name used on the wire. */
val KNOWN_CACHE_NAMES: Set<String> = setOf("npm", "cache", "gradle", "cargo", "m2", "tmp")

/**
 * Parses the `@@CACHE:name:kb` and `@@DONE` lines of the probe's stdout. Unknown names are
 * ignored. Returns null when the output contains neither kind of line.
 */
fun parseCacheOutput(stdout: String): CacheProbeOutput? {
  val entries = mutableListOf<GuestCacheEntry>()
  var sawCache = false
  var done = false
  stdout.lineSequence().forEach { line ->
    when {
      line.startsWith(CACHE_LINE_PREFIX) -> {
        val body = line.removePrefix(CACHE_LINE_PREFIX)
        val name = body.substringBefore(':')
        // A missing or non-numeric size gives null, e.g. `@@CACHE:npm:abc`, so the entry is kept
        // with unknown size.
        val kb = body.substringAfter(':', "").trim().toLongOrNull()
        if (name in KNOWN_CACHE_NAMES) entries += GuestCacheEntry(name, kb)
        // Set even for unknown names, so output naming only unrecognised caches still yields a
        // result.
        sawCache = true
      }
      line == DONE_SENTINEL -> done = true
    }
  }
  // Without `@@DONE` the entries are reported as incomplete.
  if (!sawCache && !done) return null
  return CacheProbeOutput(entries = entries, complete = done)
}

/** Display label for a cache name, e.g. `~/.npm` or `/tmp`. */
fun guestCacheLabel(name: String): String = if (name == "tmp") "/tmp" else "~/.$name"

private const val CACHE_LINE_PREFIX = "@@CACHE:"
private const val DONE_SENTINEL = "@@DONE"
