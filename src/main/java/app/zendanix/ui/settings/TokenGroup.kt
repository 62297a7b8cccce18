/*
 * Plain data grouping labelled string pairs under a title and blurb.
 */
package app.zendanix.ui.settings

import kotlin.Pair

internal data class TokenGroup(
    val title: String,
    val blurb: String,
    val tokens: List<Pair<String, String>>,
)
