/*
 * Draws one breadcrumb in a horizontal location row: a slash separator, except before the first
 * crumb, followed by the crumb's name. The current crumb is plain accent-colored text with no
 * click handler. Any other crumb is a rounded button that passes its path to onBreadcrumb.
 */
package app.zendanix.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.files.AreaPath
import app.zendanix.files.Breadcrumb
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme

/**
 * Holds the breadcrumb list and the navigation callback, and is invoked with an index to produce a
 * lazy item's content.
 */
internal class LocationRowItem(
    private val items: List<Breadcrumb>,
    private val onBreadcrumb: (AreaPath) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val crumb = items[index]
        // Index 0 gets no leading slash, so three crumbs render as a / b / c with separators only
        // between them.
        if (index > 0) {
            Text(
                text = "/",
                color = HomeTokens.textDim,
                fontSize = 13.sp,
                fontFamily = TerminalTheme.mono,
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
        // The current crumb gets no click handler and stands out through the accent color and
        // medium font weight.
        if (crumb.isCurrent) {
            Text(
                text = crumb.name,
                color = HomeTokens.accent,
                fontSize = 13.sp,
                fontFamily = TerminalTheme.mono,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
            )
        } else {
            // Clip comes before clickable, so the press ripple stays inside the rounded corners.
            // Padding comes after clickable, so the padded area is part of the tap target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                        onClickLabel = "Open ${crumb.name}",
                        role = Role.Button,
                    ) { onBreadcrumb(crumb.path) }
                    .padding(horizontal = 6.dp, vertical = 10.dp),
            ) {
                Text(
                    text = crumb.name,
                    color = HomeTokens.textDim,
                    fontSize = 13.sp,
                    fontFamily = TerminalTheme.mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
