package app.zendanix.commercial

import java.net.URI

/**
 * Decides which checkout pages may be opened outside the app: HTTPS Stripe
 * pages, or the brand site's own Paddle payment page.
 */
object CheckoutUrl {

    private val PADDLE_TXN = Regex("^txn_[a-z0-9]{10,64}$")

    /**
     * Accepts an HTTPS URL without user info whose host is `stripe.com` or a
     * subdomain of it, or a Paddle page on the same host and port as
     * [websiteUrl]. Any parse failure rejects the URL.
     */
    fun isSafe(url: String, websiteUrl: String? = null): Boolean = try {
        val uri = URI(url)
        val host = uri.host?.lowercase()
        uri.scheme == "https" &&
            uri.userInfo == null &&
            host != null &&
            (
                host == "stripe.com" || host.endsWith(".stripe.com") ||
                    isOwnPaddlePage(uri, host, websiteUrl)
            )
    } catch (_: Exception) {
        // A malformed websiteUrl also lands here, because isOwnPaddlePage parses it without a
        // catch of its own.
        false
    }

    /**
     * Requires exactly `/pay.html`, no fragment, and exactly one `_ptxn`
     * query parameter holding a well-formed transaction id.
     */
    private fun isOwnPaddlePage(uri: URI, host: String, websiteUrl: String?): Boolean {
        if (websiteUrl.isNullOrBlank()) return false
        val website = URI(websiteUrl)
        val websiteHost = website.host?.lowercase() ?: return false
        // Ports are compared as parsed, so a URL with no port (-1) does not match one that spells
        // out :443.
        if (website.scheme != "https" || host != websiteHost || uri.port != website.port) return false
        if (uri.path != "/pay.html" || uri.rawFragment != null) return false
        val query = uri.rawQuery ?: return false
        // Other parameters may appear, but a repeated `_ptxn` makes singleOrNull return null and
        // rejects the page.
        val transaction = query.split('&')
            .filter { it.startsWith("_ptxn=") }
            .singleOrNull()
            ?.removePrefix("_ptxn=")
            ?: return false
        // The raw query is matched, so a percent-encoded id fails.
        return PADDLE_TXN.matches(transaction)
    }
}
