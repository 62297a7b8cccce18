package app.zendanix.companion

/**
 * One companion page load's failure, with what the error view needs to
 * render itself. [detail] is optional descriptive text; [webViewVersion],
 * when present, is appended to the [body] as the WebView version.
 */
data class CompanionFailure(
    val kind: CompanionFailureKind,
    val detail: String? = null,
    val webViewVersion: String? = null,
) {
    /**
     * Title and hint depend only on kind.
     */
    val title: String get() = failureTitle(kind)

    /**
     * Blank parts are dropped and the rest joined with " · ". For example, detail "timeout" plus
     * version "V" gives "timeout · Android System WebView V", and neither gives "".
     */
    val body: String
        get() = listOfNotNull(
            detail?.takeIf { it.isNotBlank() },
            webViewVersion?.takeIf { it.isNotBlank() }?.let { "Android System WebView $it" },
        ).joinToString(" · ")

    val hint: String get() = failureHint(kind)
}
