package app.zendanix.widget.storage

import android.content.Context
import app.zendanix.packages.PackageGateway
import app.zendanix.packages.ProcessGuestCommandRunner
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState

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

/** What the guest cache probe printed: the caches it measured and whether it reached `@@DONE`. */
data class CacheProbeOutput(val entries: List<GuestCacheEntry>, val complete: Boolean)

/**
 * Measures the guest's dev caches from inside the guest: a shell script prints one
 * `@@CACHE:<name>:<kb>` line per cache it finds and `@@DONE` at the end ([parseCacheOutput]).
 */
class GuestCacheProbe {
    fun measure(context: Context): GuestCaches {
        if (RuntimeManager.state.value != RuntimeState.READY) return GuestCaches.Unavailable
        return try {
            val storage = RuntimeManager.storage(context)
            val spec = PackageGateway.specFor(context, storage, listOf("/bin/sh", "-c", SCRIPT))
            val result = ProcessGuestCommandRunner().start(spec).waitFor(TIMEOUT_MS)
            val output = parseCacheOutput(result.stdout)
                ?: return GuestCaches.Failed(result.error ?: result.stderr.lineSequence().lastOrNull { it.isNotBlank() } ?: "the probe printed nothing")
            if (!output.complete) return GuestCaches.Failed(result.error ?: "the probe did not finish")
            GuestCaches.Sizes(output.entries)
        } catch (e: Exception) {
            GuestCaches.Failed(e.message ?: e::class.java.simpleName)
        }
    }

    companion object {
        const val TIMEOUT_MS = 60_000L
        private val SCRIPT = KNOWN_CACHE_NAMES.filter { it != "tmp" }.joinToString("; ") { name ->
            "[ -d \"\$HOME/.$name\" ] && echo \"@@CACHE:$name:\$(du -sk \"\$HOME/.$name\" 2>/dev/null | cut -f1)\""
        } + "; echo \"@@CACHE:tmp:\$(du -sk /tmp 2>/dev/null | cut -f1)\"; echo @@DONE"
    }
}
