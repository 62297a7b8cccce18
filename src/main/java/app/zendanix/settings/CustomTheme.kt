package app.zendanix.settings

/**
 * Creates a brand-new custom theme based on `base` with empty overrides and
 * a fresh id.
 *
 * When `base` is an aurora preset, the theme also gets a default
 * [CustomThemeSpec.auroraAnim] (animated, default tuning). For every other
 * base the aurora spec stays null.
 */
fun newCustomThemeFrom(base: AppTheme, name: String): CustomThemeSpec =
    CustomThemeSpec(
        id = CustomThemeSpec.newId(),
        name = CustomThemeSpec.sanitizeName(name),
        base = base.name,
        overrides = emptyMap(),
        animation = if (base.aurora) AuroraAnimSpec(animated = true) else null,
    )
