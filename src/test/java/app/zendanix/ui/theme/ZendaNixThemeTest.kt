/*
 * Composes content under ZendaNixTheme and records the colours and font scale that the content
 * sees. It then changes mode and custom theme through Compose state and checks each result against
 * the expected palette variant. Font scale is expected to be the ambient scale times the requested
 * text scale.
 */
package app.zendanix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createComposeRule
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The content under ZendaNixTheme sees the chosen palette (built-in or custom, dark or light) and text scale. */
@RunWith(RobolectricTestRunner::class)
class ZendaNixThemeTest {
    @get:Rule val rule = createComposeRule()

    /**
     * A snapshot of what the themed content read on its last composition.
     */
    private class Seen(val background: Color, val screenBg: Color, val accent: Color, val fontScale: Float)

    @Test
    fun contentSeesChosenThemeModeAndTextScale() {
        var mode by mutableStateOf(ThemeMode.DARK)
        var custom by mutableStateOf<CustomThemeSpec?>(null)
        // Read outside the theme, so the expected scale is this value times 1.5.
        var baseScale = 0f
        lateinit var seen: Seen
        rule.setContent {
            baseScale = LocalDensity.current.fontScale
            ZendaNixTheme(AppTheme.NORD, mode, dynamicColor = false, textScale = 1.5f, customTheme = custom, animated = AppearanceMotion.ANIMATED) {
                seen = Seen(MaterialTheme.colorScheme.background, TerminalTheme.screenBg, TerminalTheme.accent, LocalDensity.current.fontScale)
            }
        }
        // Both the Material background and the terminal screen background must equal the screenBg
        // given, which is the variant's own unless an override replaces it.
        fun check(v: ThemeVariant, screenBg: Long = v.screenBg) {
            rule.waitForIdle()
            assertEquals(Color(screenBg), seen.background)
            assertEquals(Color(screenBg), seen.screenBg)
            assertEquals(Color(v.accent), seen.accent)
            assertEquals(baseScale * 1.5f, seen.fontScale, 1e-4f)
        }
        check(NordDark)
        mode = ThemeMode.LIGHT
        check(NordLight)
        // A custom theme replaces the built-in: its base palette plus its overrides, in either mode.
        custom = CustomThemeSpec(id = "c-1", name = "Mine", base = "DRACULA", overrides = mapOf("screenBg" to 0xFF123456L))
        // The mode is still LIGHT here, so the light Dracula variant applies.
        check(DraculaLight, screenBg = 0xFF123456L)
        mode = ThemeMode.DARK
        check(DraculaDark, screenBg = 0xFF123456L)
    }
}
