package app.zendanix.settings

import kotlinx.serialization.Serializable

/**
 * A user-authored theme: a name, a [base] built-in theme to start from, and
 * sparse token [overrides] that win over the base.
 *
 * [overrides] maps a token key to a packed 32-bit ARGB color value.
 *
 * [base] is the persisted [AppTheme] name, resolved through [parseAppTheme].
 */
@Serializable
data class CustomThemeSpec(
    val id: String,
    val name: String,
    val base: String,
    val overrides: Map<String, Long> = emptyMap(),
    val animation: AuroraAnimSpec? = null,
    /**
     * The chrome accent as a packed 32-bit ARGB value, or null for none. Kept
     * separate from [overrides].
     */
    val iconTint: Long? = null,
    /**
     * Readability dial for this theme's background: null = unset; non-null is
     * clamped to `0f..1f` by [sanitized].
     */
    val terminalOpacity: Float? = null,
) {

    /** The built-in theme this custom theme starts from. */
    val baseTheme: AppTheme
        get() = parseAppTheme(base)

    /**
     * Clamp this spec to safe values. [CustomThemeStore] runs it on every
     * serialized and every decoded value.
     *
     * Guarantees:
     *  - `name` -> trimmed, whitespace-collapsed, capped at [MAX_NAME_LENGTH];
     *    blank falls back to "Custom theme".
     *  - `base` -> mapped through [parseAppTheme] and stored as the resolved
     *    [AppTheme] name.
     *  - `overrides` -> every value is masked to its low 32 bits.
     *  - `animation` -> sanitized, and dropped unless it is still animated.
     *  - `iconTint` -> masked to its low 32 bits.
     *  - [terminalOpacity] -> clamped to `0f..1f`.
     */
    fun sanitized(): CustomThemeSpec {
        val sanitizedName = sanitizeName(name)
        // Stores the resolved theme's name rather than the raw string, so sanitizing a second time
        // yields the same base.
        val sanitizedBase = baseTheme.name
        // Masking folds sign-extended values onto their uint32 form: -1L and 0xFFFFFFFFL both
        // become 0xFFFFFFFF.
        val sanitizedOverrides = buildMap<String, Long> {
            overrides.forEach { (key, value) ->
                // Keep only the packed uint32 bits, alpha included.
                put(key, value and UINT32_MASK)
            }
        }
        // A spec whose sanitized animation is no longer animated stores null instead.
        val sanitizedAnimation = animation?.sanitized()?.takeIf { animatedSanitize ->
            animatedSanitize.animated
        }
        // Same low-32-bit masking as the overrides; null stays null.
        val sanitizedIconTint = iconTint?.and(UINT32_MASK)
        val sanitizedTerminalOpacity = terminalOpacity?.coerceIn(0f, 1f)
        return CustomThemeSpec(
            id = id,
            name = sanitizedName,
            base = sanitizedBase,
            overrides = sanitizedOverrides,
            animation = sanitizedAnimation,
            iconTint = sanitizedIconTint,
            terminalOpacity = sanitizedTerminalOpacity,
        )
    }

    /**
     * Ids made in the same millisecond differ only by the random 0..9999 suffix; the store keeps
     * the first of any repeated id.
     */
    companion object {
        /** Max stored length for a custom theme name. */
        const val MAX_NAME_LENGTH = 40

        /** Max number of custom themes kept; extra entries are dropped on read. */
        const val MAX_COUNT = 32

        /** A fresh, namespaced id for a newly created custom theme. */
        fun newId(): String =
            "c-${System.currentTimeMillis()}-${(0..9999).random()}"

        /**
         * Sanitize a user-entered name: trim, collapse internal whitespace,
         * cap to [MAX_NAME_LENGTH]. Returns `"Custom theme"` when nothing
         * usable remains.
         */
        fun sanitizeName(raw: String): String {
            // Whitespace is collapsed before the cap, so the 40 characters count collapsed text: "
            // My   theme " becomes "My theme".
            val collapsed = raw.trim().replace(Regex("\\s+"), " ")
                .take(MAX_NAME_LENGTH)
            // Empty or whitespace-only input ends blank here and gets the default name.
            return collapsed.ifBlank { "Custom theme" }
        }
    }
}

private const val UINT32_MASK = 0xFFFFFFFFL
