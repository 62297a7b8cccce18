/*
 * Hosts SettingsScreen inside ZendaNixTheme, fed by a SettingsViewModel's flows as MainActivity
 * reads them. It copies what the composition reads into fields, so a test can check that a
 * control's change reached the theme colours, the font density, the font size, the icon count and
 * the card size. Before each test the repository is written with known values and the content is
 * set once. Each test then clicks and slides controls, waits with settle, and reads both these
 * fields and SettingsRepository's flows, so a change seen only on screen but not stored, or stored
 * but not applied, fails.
 */
package app.zendanix

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import app.zendanix.notifications.NotificationPreferences
import app.zendanix.notifications.NotificationSettings
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.CardSize
import app.zendanix.settings.SettingsRepository
import app.zendanix.settings.ThemeMode
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.ui.theme.ThemeCatalog
import app.zendanix.ui.theme.ZendaNixTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Settings screen under the theme, read the way MainActivity reads the settings: a change made
 * through a control is stored and reaches what reads it.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = SettingsRepository(app)
    /**
     * Unspecified until the first composition; set inside the theme block, so it holds the colour
     * of the theme in force.
     */
    private var screenBg = Color.Unspecified
    private var accent = Color.Unspecified
    /**
     * fontScale is read inside the theme and baseFontScale outside it, so their ratio is the
     * theme's text scale: 150 percent gives base × 1.5.
     */
    private var fontScale = 0f
    private var baseFontScale = 0f
    private var fontSize = 0
    private var iconColumns = -1
    private var cardSize: CardSize? = null

    /**
     * runBlocking finishes every write before setContent, so the first composition sees these
     * values and no earlier test's changes.
     */
    @Before
    fun startFromKnownSettings() = runBlocking {
        repo.setTheme(AppTheme.AURORA)
        repo.setThemeMode(ThemeMode.DARK)
        repo.setTextScalePercent(100)
        repo.setDefaultFontSize(28)
        repo.setIconColumnCount(0)
        repo.setCardSize(CardSize.DEFAULT)
        // null clears the saved custom themes, so the custom-theme test starts with none.
        repo.setCustomThemes(null)
        repo.setAppearanceMotion(AppearanceMotion.STATIC)
        rule.setContent {
            // remember keeps one view model across recompositions, so the flows are not
            // re-collected from a new instance.
            val vm = remember { SettingsViewModel(app) }
            val theme by vm.theme.collectAsStateWithLifecycle()
            val mode by vm.themeMode.collectAsStateWithLifecycle()
            val percent by vm.textScalePercent.collectAsStateWithLifecycle()
            val custom by vm.activeCustomTheme.collectAsStateWithLifecycle()
            val motion by vm.appearanceMotion.collectAsStateWithLifecycle()
            // Assigned on every recomposition, so the field holds the latest value the composition
            // read.
            fontSize = vm.defaultFontSize.collectAsStateWithLifecycle().value
            iconColumns = vm.iconColumnCount.collectAsStateWithLifecycle().value
            cardSize = vm.cardSize.collectAsStateWithLifecycle().value
            baseFontScale = LocalDensity.current.fontScale
            // percent / 100f turns the stored 100 into scale 1.0 and 150 into 1.5.
            ZendaNixTheme(theme, mode, false, percent / 100f, custom, motion) {
                screenBg = TerminalTheme.screenBg
                accent = TerminalTheme.accent
                fontScale = LocalDensity.current.fontScale
                SettingsScreen(vm, onBack = {})
            }
        }
    }

    @Test
    fun controlsStoreTheirSettingsAndReachTheirReaders() {
        // SetProgress sets the value directly. Index 0 is the first slider on the main page, and
        // 40 is the size later expected from both the field and the repository.
        slider(0).performSemanticsAction(SemanticsActions.SetProgress) { it(40f) } // default font size
        // Read before the click, so the wait below checks for a change whatever the starting value
        // was.
        val lockScreen = NotificationSettings.current.lockScreenDetails
        rule.onNodeWithText("Show details on lock screen").performScrollTo().performClick()
        rule.onNodeWithText("Check for updates").performScrollTo() // the About group, status from UpdateController
        rule.onNodeWithText("Tap to check").assertExists()
        // Reads the stored alert settings on each poll until the lock-screen flag differs from the
        // value read before the click.
        settle { runBlocking { NotificationPreferences(app).alertSettings.first() }.lockScreenDetails != lockScreen }
        // Requires a click action, so a node with the same text that cannot be clicked is not
        // matched.
        rule.onNode(hasText("Appearance") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("Nord").performScrollTo().performClick()
        rule.onNodeWithText("Light").performClick()
        // On the Appearance page this is the first slider, and 150 percent becomes base × 1.5.
        slider(0).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(150f) } // text size
        // Index 1 because more than one node reads "S".
        rule.onAllNodesWithText("S")[1].performScrollTo().performClick() // card size: Compact
        rule.onNodeWithText("Automatic icons per row").performScrollTo().performClick()
        // Waits for the switch to store its count before the icons-per-row slider is reached by
        // index.
        settle { iconColumns == 4 } // manual count starts from 4
        slider(1).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(7f) } // icons per row

        // 150 / 100f is exactly 1.5f, so an exact float comparison holds here.
        settle { iconColumns == 7 && fontScale == baseFontScale * 1.5f }
        // Compares against the catalog's Nord colour, converted from its stored form to a Compose
        // Color.
        assertEquals(Color(ThemeCatalog.variant(AppTheme.NORD, true).screenBg), screenBg)
        assertEquals(40, fontSize)
        assertEquals(CardSize.COMPACT, cardSize)
        // Each flow's first value is the stored one, so these checks show that the controls wrote
        // through to the repository and not only to UI state.
        runBlocking {
            assertEquals(AppTheme.NORD, repo.theme.first())
            assertEquals(ThemeMode.LIGHT, repo.themeMode.first())
            assertEquals(150, repo.textScalePercent.first())
            assertEquals(40, repo.defaultFontSize.first())
            assertEquals(7, repo.iconColumnCount.first())
            assertEquals(CardSize.COMPACT, repo.cardSize.first())
        }
        // Back leaves Appearance for the main page, whose Keyboard group opens the long-press keys.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Long-press keys").performScrollTo().performClick()
        rule.onNodeWithText("Hold a key for about a third of a second", substring = true).assertExists()
    }

    @Test
    fun customThemeIsCreatedEditedSavedUsedAndDeleted() {
        rule.onNode(hasText("Appearance") and hasClickAction()).performScrollTo().performClick()
        rule.onNodeWithText("Customize “Aurora”").performScrollTo().performClick()
        rule.onNodeWithText("New theme").assertExists()
        // At this point the theme name is the only text field, so a single-node match finds it.
        rule.onNode(hasSetTextAction()).performTextReplacement("Sunset")
        rule.onNodeWithText("Primary accent").performScrollTo().performClick()
        // Limited to the dialog, since the name field also has a set-text action.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("#FF8800")
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Apply & use").performScrollTo().performClick()

        // 0xFFFF8800 is the entered #FF8800 with full alpha.
        settle { accent == Color(0xFFFF8800) }
        val saved = runBlocking { repo.customThemes.first() }.single()
        assertEquals("Sunset", saved.name)
        // Overrides hold the colour as a Long ARGB value, keyed by its role name.
        assertEquals(0xFFFF8800L, saved.overrides["accent"])
        // Apply & use also made the saved theme the active one.
        assertEquals(saved.id, runBlocking { repo.activeCustomThemeId() })

        rule.onNodeWithText("Edit").performScrollTo().performClick()
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        settle { runBlocking { repo.customThemes.first() }.isEmpty() }
        // Deleting the active theme clears the active id too.
        assertNull(runBlocking { repo.activeCustomThemeId() })
        rule.onNodeWithText("None yet — customize a built-in above to start your own.").performScrollTo()
    }

    /** Runs the main looper too: the view model's writes resume there. */
    private fun settle(done: () -> Boolean) = rule.waitUntil(5_000) {
        // Idles queued main-looper work before each check; waitUntil retries this for up to 5 s.
        shadowOf(Looper.getMainLooper()).idle()
        done()
    }

    /**
     * The index counts sliders in the current composition, so the same index names different
     * sliders on different pages.
     */
    private fun slider(index: Int) =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
}
