/*
 * Returns a null content type for every breadcrumb index; the list lookup only enforces the index
 * bounds.
 */
package app.zendanix.ui.files

import app.zendanix.files.Breadcrumb

internal class LocationRowContentType(
    private val items: List<Breadcrumb>,
) : (Int) -> Any? by { index ->
    items[index]
    null
}
