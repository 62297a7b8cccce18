/*
 * Composes the Home applications settings screen with two cards on Home and no external apps, and
 * turns every edit into a recorded string. The assertions check that each control calls its own
 * callback with the lowercase card id, and which controls exist for the first card.
 */
package app.zendanix.ui.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.ThemeMode
import app.zendanix.ui.theme.ZendaNixTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home applications settings: the cards on Home move, go and come back; the rest can be added. */
@RunWith(RobolectricTestRunner::class)
class HomeWidgetsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun dockEditsGoToTheCallbacks() {
        val calls = mutableListOf<String>()
        rule.setContent {
            ZendaNixTheme(AppTheme.NORD, ThemeMode.DARK, false, 1f, null, AppearanceMotion.STATIC) {
                HomeWidgetsScreen(
                    appIds = listOf("todo", "notes"),
                    externalApps = emptyList(),
                    onAdd = { calls += "add $it" },
                    onRemove = { calls += "remove $it" },
                    onMoveUp = { calls += "up $it" },
                    onMoveDown = { calls += "down $it" },
                    onRestoreDefault = { calls += "default" },
                    onBack = { calls += "back" },
                )
            }
        }
        // The first card on Home has no move-up control.
        rule.onNodeWithContentDescription("Move Todo up").assertDoesNotExist()
        rule.onNodeWithContentDescription("Move Notes up").performClick()
        rule.onNodeWithContentDescription("Remove Todo").performClick()
        // Servers is not among appIds, so it is offered as an addable card; the callback gets the
        // lowercase id.
        rule.onNodeWithContentDescription("Add Servers").performScrollTo().performClick()
        rule.onNodeWithText("Restore default").performScrollTo().performClick()
        // The calls must arrive in click order, with ids lowercase and no callback fired twice.
        assertEquals(listOf("up notes", "remove todo", "add servers", "default"), calls)
    }
}
