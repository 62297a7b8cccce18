/*
 * Holds the app-wide monospace font choice as observable Compose state, restores it once from a
 * private SharedPreferences file and writes each new choice back to that file. Until load runs,
 * current reads JETBRAINS whatever was saved. family and typeface turn an AppFont into a Compose
 * FontFamily or a platform Typeface, and each keeps its results in its own map.
 */
package app.zendanix.ui.theme

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.res.ResourcesCompat
import app.zendanix.R

/**
 * Selectable app-wide monospace font. The selection is observable Compose state
 * and persists to its own SharedPreferences file.
 */
object AppFonts {
    private const val FILE = "font_prefs"
    private const val K_FONT = "font"

    @Volatile private var loaded = false

    /**
     * Only load and select write this, and Compose readers recompose when it changes.
     */
    var current: AppFont by mutableStateOf(AppFont.JETBRAINS)
        private set

    fun load(context: Context) {
        // Double-checked: the volatile flag lets later calls skip the lock, and the second check
        // stops two racing first calls from both reading the file.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            val saved = sp.getString(K_FONT, null)
            // A missing key (null) or a stored name that matches no entry falls back to JETBRAINS.
            current = AppFont.entries.firstOrNull { it.name == saved } ?: AppFont.JETBRAINS
            loaded = true
        }
    }

    fun select(context: Context, font: AppFont) {
        // Loading first marks the state as loaded, so a later load returns early instead of
        // re-reading the file over this choice.
        load(context)
        current = font
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(K_FONT, font.name).apply()
    }

    /** Compose [FontFamily] for the font. Variable fonts fan out into two
     *  weight-resolved [Font] entries so `FontWeight.Bold` picks the bold
     *  instance. SYSTEM stays the framework default monospace. */
    fun family(font: AppFont): FontFamily = families.getOrPut(font) {
        when (font) {
            AppFont.JETBRAINS -> FontFamily(
                Font(R.font.jetbrains_mono_nl_regular, FontWeight.Normal),
                Font(R.font.jetbrains_mono_nl_bold, FontWeight.Bold),
                Font(R.font.jetbrains_mono_nl_italic, FontWeight.Normal, FontStyle.Italic),
            )
            AppFont.SOURCE_CODE -> variable(R.font.source_code_pro_var)
            AppFont.ROBOTO -> variable(R.font.roboto_mono_var)
            AppFont.PLEX -> FontFamily(
                Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
                Font(R.font.ibm_plex_mono_bold, FontWeight.Bold),
            )
            AppFont.SPACE -> FontFamily(
                Font(R.font.space_mono_regular, FontWeight.Normal),
                Font(R.font.space_mono_bold, FontWeight.Bold),
            )
            AppFont.SYSTEM -> FontFamily.Monospace
        }
    }

    /**
     * One variable resource serves both weights: the weight axis is pinned to 400 for Normal and
     * 700 for Bold.
     */
    private fun variable(res: Int): FontFamily = FontFamily(
        Font(res, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(res, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    )

    /**
     * Raw [Typeface] for views that don't use Compose. Cached; null if the
     * font resource could not be loaded.
     */
    @Synchronized
    fun typeface(context: Context, font: AppFont = current): Typeface? {
        // Only non-null results are stored, so a resource that failed to load is tried again on
        // the next call.
        typefaces[font]?.let { return it }
        val app = context.applicationContext
        val tf = when (font) {
            AppFont.JETBRAINS -> ResourcesCompat.getFont(app, R.font.jetbrains_mono_nl_regular)
            AppFont.SOURCE_CODE -> ResourcesCompat.getFont(app, R.font.source_code_pro_var)
            AppFont.ROBOTO -> ResourcesCompat.getFont(app, R.font.roboto_mono_var)
            AppFont.PLEX -> ResourcesCompat.getFont(app, R.font.ibm_plex_mono_regular)
            AppFont.SPACE -> ResourcesCompat.getFont(app, R.font.space_mono_regular)
            AppFont.SYSTEM -> Typeface.MONOSPACE
        }
        if (tf != null) typefaces[font] = tf
        return tf
    }

    /**
     * Both caches fill lazily, one entry per AppFont, and nothing removes entries.
     */
    private val families = HashMap<AppFont, FontFamily>()
    private val typefaces = HashMap<AppFont, Typeface>()
}
