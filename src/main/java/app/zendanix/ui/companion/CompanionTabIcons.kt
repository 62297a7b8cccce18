package app.zendanix.ui.companion

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.zendanix.companion.CompanionDef
import app.zendanix.launchers.LauncherBundledIcons
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves the logo PNG that represents a [CompanionDef], for the bottom-bar tab.
 *
 * The logo is the bundled launcher artwork for the companion's id, in the
 * theme-matched variant, decoded straight out of [android.content.res.AssetManager].
 *
 * Returns `null` when the bundled launcher icons don't cover the companion or its
 * artwork can't be loaded — callers fall back to a Material glyph.
 */
internal object CompanionTabIcons {

    /**
     * The icon id whose logo represents [defId], or `null` if there is none.
     *
     * The companion id doubles as the icon id when the bundled launcher icons cover it.
     */
    internal fun resolveIconId(defId: String): String? {
        // An uncovered id ends in null, so get() shows the fallback glyph without touching assets.
        if (defId !in LauncherBundledIcons.coveredIds) return null
        return defId
    }

    private val cache = ConcurrentHashMap<String, Bitmap>()

    /** The logo for [def] rendered in the chosen theme, or `null` for a fallback glyph. */
    fun get(def: CompanionDef, assets: AssetManager, light: Boolean): Bitmap? {
        val iconId = resolveIconId(def.id) ?: return null
        // Theme is part of the key, so light and dark variants of one icon are cached separately,
        // e.g. "term:true" and "term:false".
        val key = "$iconId:$light"
        cache[key]?.let { return it }

        val decoded = LauncherBundledIcons.assetPathFor(iconId, light)
            ?.let { path ->
                try {
                    // A missing asset or unreadable image gives null here, which leads to the
                    // fallback glyph. The stream is closed either way.
                    assets.open(path).use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
            }

        // ConcurrentHashMap can't hold null values, so a miss is returned without caching.
        if (decoded == null) return null
        // If another thread cached this key first, its bitmap is returned and this decode is
        // dropped, so every caller shares one instance.
        val raced = cache.putIfAbsent(key, decoded)
        return raced ?: decoded
    }

    /** Drop cached bitmaps. */
    fun invalidate() = cache.clear()
}
