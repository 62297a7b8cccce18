package app.zendanix.ui.theme

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import app.zendanix.settings.AppTheme
import app.zendanix.settings.AppearanceMotion
import app.zendanix.settings.CustomThemeSpec
import app.zendanix.settings.ThemeMode
import app.zendanix.settings.themeModeIsDark

/**
 * The app theme. Resolves light/dark from [mode], applies the built-in [themeName] or the
 * [customTheme] to [TerminalTheme] (with the user's motion setting [animated]), builds the
 * Material colour scheme from the same palette (or the wallpaper colours when [dynamicColor] is on
 * and the platform has them, Android 12+), scales all text by [textScale] and provides the aurora
 * phase, which runs only when the theme animates and the system allows motion ([AuroraMotion]).
 */
@Composable
fun ZendaNixTheme(
    themeName: AppTheme,
    mode: ThemeMode,
    dynamicColor: Boolean,
    textScale: Float,
    customTheme: CustomThemeSpec?,
    animated: AppearanceMotion,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val light = !themeModeIsDark(mode, isSystemInDarkTheme())
    remember(context) { AppFonts.load(context) }
    // Applied during composition (not in an effect) so the content's first frame already reads
    // the chosen tokens.
    remember(themeName, light, animated, customTheme) {
        TerminalTheme.applyAppearance(themeName, light, animated, customTheme)
    }
    val variant = customTheme?.let { customThemeVariant(it, light) } ?: ThemeCatalog.variant(themeName, light)
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (light) dynamicLightColorScheme(context) else dynamicDarkColorScheme(context)
        else -> variantColorScheme(variant, light)
    }

    val aurora = TerminalTheme.aurora
    val motion = remember(context) { systemMotion(context) }
    val phase = remember { mutableFloatStateOf(0f) }
    if (aurora != null && motion == AuroraMotionPolicy.ANIMATED) {
        LaunchedEffect(aurora.periodSeconds) {
            var last = withInfiniteAnimationFrameNanos { it }
            while (true) {
                val now = withInfiniteAnimationFrameNanos { it }
                phase.floatValue = (phase.floatValue + ((now - last) / 1e9 / aurora.periodSeconds).toFloat()) % 1f
                last = now
            }
        }
    }

    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, density.fontScale * textScale),
        LocalAuroraPhase provides phase,
    ) {
        MaterialTheme(colorScheme = colorScheme) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TerminalTheme.screenBg)
                    .drawBehind {
                        val params = TerminalTheme.aurora ?: return@drawBehind
                        drawAuroraWashes(this, phase.floatValue, params.stops.map { Color(it) }, params.washAlpha(light))
                    },
            ) {
                content()
            }
        }
    }
}

/** The Material roles from a theme palette, over the Material light or dark baseline. */
private fun variantColorScheme(v: ThemeVariant, light: Boolean): ColorScheme =
    (if (light) lightColorScheme() else darkColorScheme()).copy(
        primary = Color(v.m3Primary), onPrimary = Color(v.m3OnPrimary),
        primaryContainer = Color(v.m3PrimaryContainer), onPrimaryContainer = Color(v.m3OnPrimaryContainer),
        secondary = Color(v.accent), tertiary = Color(v.accentBright),
        background = Color(v.screenBg), onBackground = Color(v.textPrimary),
        surface = Color(v.chrome), onSurface = Color(v.textPrimary),
        surfaceVariant = Color(v.deck), onSurfaceVariant = Color(v.textDim),
        outline = Color(v.divider), error = Color(v.danger),
    )

/** Reads the system motion signals for [AuroraMotion.resolve]. */
private fun systemMotion(context: Context): AuroraMotionPolicy {
    val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
    return AuroraMotion.resolve(scale, lowRam)
}
