package app.zendanix.companion

import java.net.URI
import java.util.Locale

/** Checks for companion addresses. */
object CompanionValidation {
    /**
     * [hostOrUrl] as a full http(s) URL: a bare host gets `https://` and a `/` path. Null when it
     * is not a web address (blank, spaces, another scheme, no host).
     */
    fun normalizeUrl(hostOrUrl: String): String? {
        val text = hostOrUrl.trim()
        if (text.isEmpty() || text.any { it.isWhitespace() }) return null
        val uri = runCatching { URI(if ("://" in text) text else "https://$text") }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrEmpty()) return null
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
        return "$scheme://${uri.rawAuthority}$path$query$fragment"
    }
}
