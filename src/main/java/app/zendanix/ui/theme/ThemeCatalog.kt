/*
 * Maps each AppTheme to a pair of ThemeVariant palettes, dark first and light second, and holds
 * the dark and light aurora gradient stops. TerminalTheme.applyAppearance resolves its base theme
 * (a custom spec's baseTheme, else the chosen theme) through variant, layers any custom overrides
 * on the result, and copies the tokens into its Compose state. When the aurora backdrop animates
 * without at least MIN_STOPS custom colours, defaultAnimationStops provides the gradient for the
 * current light or dark mode. The palettes are top-level vals, so every lookup returns the same
 * shared instances.
 */
package app.zendanix.ui.theme

import app.zendanix.settings.AppTheme

/** The [ThemeVariant] for a given [AppTheme], by light/dark. */
object ThemeCatalog {

    /** Dark-mode aurora gradient stops. */
    val auroraStops = listOf(
        0xFF4FD1B0, 0xFF6C8CFF, 0xFF9D6BFF, 0xFF35E0C8,
    )

    /** Light-mode aurora gradient stops. */
    val auroraStopsLight = listOf(
        0xFF2EAF96, 0xFF6E86F2, 0xFF9F7BE0, 0xFF27C4AD,
    )

    /** The dark and light variants of [theme]. */
    fun definition(theme: AppTheme): Pair<ThemeVariant, ThemeVariant> = when (theme) {
        // The when is used as a value and has no else branch, so the compiler requires an entry
        // for every AppTheme constant; adding a theme fails to build until its pair is mapped
        // here. Each pair must stay in dark-then-light order, because variant picks first for dark
        // and second for light.
        AppTheme.ZENDANIX -> ZendaNixDark to ZendaNixLight
        AppTheme.NORD -> NordDark to NordLight
        AppTheme.DRACULA -> DraculaDark to DraculaLight
        AppTheme.GRUVBOX -> GruvboxDark to GruvboxLight
        AppTheme.SOLARIZED -> SolarizedDark to SolarizedLight
        AppTheme.ONE_DARK -> OneDarkDark to OneDarkLight
        AppTheme.MONOKAI -> MonokaiDark to MonokaiLight
        AppTheme.ROSE_PINE -> RosePineDark to RosePineLight
        AppTheme.CYBER -> CyberDark to CyberLight
        // AURORA maps like the other themes; whether its backdrop animates is decided in
        // TerminalTheme from baseId.aurora and the motion setting, and its gradient comes from
        // defaultAnimationStops, not from these variants.
        AppTheme.AURORA -> AuroraDark to AuroraLight
    }

    /**
     * Only one branch runs, so definition is evaluated once per call. For example,
     * variant(DRACULA, light = true) takes the second element and returns DraculaLight; a custom
     * spec based on NORD resolves to NordDark or NordLight here before its overrides apply.
     */
    fun variant(theme: AppTheme, light: Boolean): ThemeVariant =
        if (light) definition(theme).second else definition(theme).first

    /** The built-in animation stops for [light]. */
    fun defaultAnimationStops(light: Boolean): List<Long> =
        if (light) auroraStopsLight else auroraStops
}

/**
 * Only ZendaNixDark and ZendaNixLight pass periwinkle, midnightMatte and ebony. Every other
 * variant leaves them out, so ThemeVariant must give those three defaults. A new variant needs
 * them only to override those defaults.
 */
val ZendaNixDark = ThemeVariant(
    charcoal = 0xFF0B1424L, battleship = 0xFF101B30L,
    darkCyan = 0xFF111C33L, steelTeal = 0xFF0E1730L,
    ultraviolet = 0xFF0D1730L, prussianBlue = 0xFF131F38L,
    eigengrau = 0xFF080F1DL, midnightGreen = 0xFF1B2947L,
    yaleBlue = 0xFF16233FL, coolBlue = 0xFF26365BL,
    glaucous = 0xFF24406EL, chineseSilver = 0xFF1D2C4AL,
    sageLight = 0xFFDCE6F8L, text = 0xFF7C8DB0L, hint = 0xFF7FA3EFL,
    textVariant = 0xFFA5C0FFL, iceBlue = 0xFF3D5A96L, green = 0xFF071120L,
    errorText = 0xFFA5C0FFL, sageLight2 = 0xFFDCE6F8L, text2 = 0xFF7C8DB0L,
    ghostWhite = 0xFFE37993L, silver = 0xFF5FB572L,
    ashGray = 0xFF8FD694L, periwinkle = 0xFF003911L,
    midnightMatte = 0xFF1D5326L, ebony = 0xFFB9F0BAL
)

/**
 * midnightGreen is pure white in every light variant. Here green (0xFFF2F5FAL) matches
 * prussianBlue, whereas every other light variant sets green equal to its battleship.
 */
val ZendaNixLight = ThemeVariant(
    charcoal = 0xFFEEF2F8L, battleship = 0xFFF7F9FCL,
    darkCyan = 0xFFFBFCFEL, steelTeal = 0xFFF1F4F9L,
    ultraviolet = 0xFFE6EBF3L, prussianBlue = 0xFFF2F5FAL,
    eigengrau = 0xFFF7F9FCL, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFEDF1F7L, coolBlue = 0xFFDCE4F0L,
    glaucous = 0xFFD6E2F8L, chineseSilver = 0xFFD3DCE9L,
    sageLight = 0xFF17233BL, text = 0xFF5D6E8CL, hint = 0xFF3D5A96L,
    textVariant = 0xFF24406EL, iceBlue = 0xFF2C4478L, green = 0xFFF2F5FAL,
    errorText = 0xFFEAF0FBL, sageLight2 = 0xFF17233BL, text2 = 0xFF5D6E8CL,
    ghostWhite = 0xFFB3384EL, silver = 0xFF3E8F52L,
    ashGray = 0xFF2E6B34L, periwinkle = 0xFFFFFFFFL,
    midnightMatte = 0xFFB9F0BAL, ebony = 0xFF002105L
)

/**
 * green repeats charcoal and errorText repeats sageLight, as in most dark variants; yaleBlue and
 * prussianBlue share 0xFF353C4AL.
 */
val NordDark = ThemeVariant(
    charcoal = 0xFF242933L, battleship = 0xFF2E3440L,
    darkCyan = 0xFF333A47L, steelTeal = 0xFF2B323EL,
    ultraviolet = 0xFF29303CL, prussianBlue = 0xFF353C4AL,
    eigengrau = 0xFF272C36L, midnightGreen = 0xFF3B4252L,
    yaleBlue = 0xFF353C4AL, coolBlue = 0xFF434C5EL,
    glaucous = 0xFF4C566AL, chineseSilver = 0xFF3F4856L,
    sageLight = 0xFFECEFF4L, text = 0xFF9BA8BCL, hint = 0xFF88C0D0L,
    textVariant = 0xFF8FBCBBL, iceBlue = 0xFF4F709BL, green = 0xFF242933L,
    errorText = 0xFFECEFF4L, sageLight2 = 0xFFECEFF4L, text2 = 0xFF9BA8BCL,
    ghostWhite = 0xFFBF616AL, silver = 0xFFA3BE8CL
)

/**
 * green repeats battleship, but errorText keeps 0xFFECEFF4L, the same value NordDark uses, instead
 * of following the light background.
 */
val NordLight = ThemeVariant(
    charcoal = 0xFFE7ECF2L, battleship = 0xFFF2F5F9L,
    darkCyan = 0xFFF8FAFCL, steelTeal = 0xFFE9EEF4L,
    ultraviolet = 0xFFE2E8F0L, prussianBlue = 0xFFEDF1F6L,
    eigengrau = 0xFFF6F8FAL, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF0F3F7L, coolBlue = 0xFFDDE4ECL,
    glaucous = 0xFFD7E4EEL, chineseSilver = 0xFFD3DCE5L,
    sageLight = 0xFF2E3440L, text = 0xFF5C6A7EL, hint = 0xFF37708FL,
    textVariant = 0xFF2F5F80L, iceBlue = 0xFF3D6591L, green = 0xFFF2F5F9L,
    errorText = 0xFFECEFF4L, sageLight2 = 0xFF2E3440L, text2 = 0xFF5C6A7EL,
    ghostWhite = 0xFFA6444CL, silver = 0xFF5F7F3FL
)

/**
 * green equals charcoal (0xFF22212CL) and errorText equals sageLight (0xFFF8F8F2L).
 */
val DraculaDark = ThemeVariant(
    charcoal = 0xFF22212CL, battleship = 0xFF282A36L,
    darkCyan = 0xFF2C2E3BL, steelTeal = 0xFF262834L,
    ultraviolet = 0xFF252631L, prussianBlue = 0xFF313342L,
    eigengrau = 0xFF24252FL, midnightGreen = 0xFF3A3D4DL,
    yaleBlue = 0xFF343746L, coolBlue = 0xFF44475AL,
    glaucous = 0xFF4B4E63L, chineseSilver = 0xFF3E4152L,
    sageLight = 0xFFF8F8F2L, text = 0xFF9299B8L, hint = 0xFFBD93F9L,
    textVariant = 0xFF8BE9FDL, iceBlue = 0xFF6272A4L, green = 0xFF22212CL,
    errorText = 0xFFF8F8F2L, sageLight2 = 0xFFF8F8F2L, text2 = 0xFF9299B8L,
    ghostWhite = 0xFFFF5555L, silver = 0xFF50FA7BL
)

/**
 * errorText keeps DraculaDark's 0xFFF8F8F2L, while green follows battleship; ghostWhite matches
 * MonokaiLight's 0xFFC4114BL.
 */
val DraculaLight = ThemeVariant(
    charcoal = 0xFFE9E8F0L, battleship = 0xFFF5F4FAL,
    darkCyan = 0xFFFBFAFEL, steelTeal = 0xFFE9E7F1L,
    ultraviolet = 0xFFE4E2EEL, prussianBlue = 0xFFF2F0F8L,
    eigengrau = 0xFFF9F8FCL, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF3F1F9L, coolBlue = 0xFFE2DFEEL,
    glaucous = 0xFFE2DEF8L, chineseSilver = 0xFFD8D5E4L,
    sageLight = 0xFF2B2B38L, text = 0xFF62658AL, hint = 0xFF6F4DC4L,
    textVariant = 0xFF5A3FA6L, iceBlue = 0xFF4B5A87L, green = 0xFFF5F4FAL,
    errorText = 0xFFF8F8F2L, sageLight2 = 0xFF2B2B38L, text2 = 0xFF62658AL,
    ghostWhite = 0xFFC4114BL, silver = 0xFF1E8A46L
)

/**
 * charcoal, eigengrau and green share 0xFF1D2021L; yaleBlue and prussianBlue share 0xFF32302FL.
 */
val GruvboxDark = ThemeVariant(
    charcoal = 0xFF1D2021L, battleship = 0xFF282828L,
    darkCyan = 0xFF2C2C28L, steelTeal = 0xFF262624L,
    ultraviolet = 0xFF242827L, prussianBlue = 0xFF32302FL,
    eigengrau = 0xFF1D2021L, midnightGreen = 0xFF3C3836L,
    yaleBlue = 0xFF32302FL, coolBlue = 0xFF504945L,
    glaucous = 0xFF665C54L, chineseSilver = 0xFF3F3B37L,
    sageLight = 0xFFFBF1C7L, text = 0xFFA89984L, hint = 0xFF83A598L,
    textVariant = 0xFF8EC07CL, iceBlue = 0xFF458588L, green = 0xFF1D2021L,
    errorText = 0xFFFBF1C7L, sageLight2 = 0xFFFBF1C7L, text2 = 0xFFA89984L,
    ghostWhite = 0xFFFB4934L, silver = 0xFFB8BB26L
)

/**
 * battleship, eigengrau, green and errorText all use 0xFFFBF1C7L, the same value as GruvboxDark's
 * sageLight; iceBlue is identical in both Gruvbox variants.
 */
val GruvboxLight = ThemeVariant(
    charcoal = 0xFFEBDBB2L, battleship = 0xFFFBF1C7L,
    darkCyan = 0xFFFEF7E2L, steelTeal = 0xFFE9D8AEL,
    ultraviolet = 0xFFE6D6A8L, prussianBlue = 0xFFF4E8BEL,
    eigengrau = 0xFFFBF1C7L, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF7EBCEL, coolBlue = 0xFFE7D8B4L,
    glaucous = 0xFFDDDFC6L, chineseSilver = 0xFFD5C69AL,
    sageLight = 0xFF3C3836L, text = 0xFF7C6F64L, hint = 0xFF076678L,
    textVariant = 0xFF427B58L, iceBlue = 0xFF458588L, green = 0xFFFBF1C7L,
    errorText = 0xFFFBF1C7L, sageLight2 = 0xFF3C3836L, text2 = 0xFF7C6F64L,
    ghostWhite = 0xFF9D0006L, silver = 0xFF79740EL
)

/**
 * charcoal, eigengrau and green share 0xFF00212BL; prussianBlue and midnightGreen share
 * 0xFF073642L, which SolarizedLight reuses as its sageLight.
 */
val SolarizedDark = ThemeVariant(
    charcoal = 0xFF00212BL, battleship = 0xFF002B36L,
    darkCyan = 0xFF01323DL, steelTeal = 0xFF002731L,
    ultraviolet = 0xFF012833L, prussianBlue = 0xFF073642L,
    eigengrau = 0xFF00212BL, midnightGreen = 0xFF073642L,
    yaleBlue = 0xFF052D38L, coolBlue = 0xFF0B4453L,
    glaucous = 0xFF10505FL, chineseSilver = 0xFF0A3D4AL,
    sageLight = 0xFFEEE8D5L, text = 0xFF839496L, hint = 0xFF268BD2L,
    textVariant = 0xFF2AA198L, iceBlue = 0xFF1A6BA8L, green = 0xFF00212BL,
    errorText = 0xFFEEE8D5L, sageLight2 = 0xFFEEE8D5L, text2 = 0xFF839496L,
    ghostWhite = 0xFFDC322FL, silver = 0xFF859900L
)

/**
 * ghostWhite and silver are the same in both Solarized variants; battleship, eigengrau, green and
 * errorText all use 0xFFFDF6E3L.
 */
val SolarizedLight = ThemeVariant(
    charcoal = 0xFFEEE8D5L, battleship = 0xFFFDF6E3L,
    darkCyan = 0xFFFFFBE8L, steelTeal = 0xFFEAE2CCL,
    ultraviolet = 0xFFE7DFC6L, prussianBlue = 0xFFF5EED8L,
    eigengrau = 0xFFFDF6E3L, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF8F0DCL, coolBlue = 0xFFE9E1C8L,
    glaucous = 0xFFDDE8E3L, chineseSilver = 0xFFDDD6C0L,
    sageLight = 0xFF073642L, text = 0xFF657B83L, hint = 0xFF1A6BA8L,
    textVariant = 0xFF0F5687L, iceBlue = 0xFF15568CL, green = 0xFFFDF6E3L,
    errorText = 0xFFFDF6E3L, sageLight2 = 0xFF073642L, text2 = 0xFF657B83L,
    ghostWhite = 0xFFDC322FL, silver = 0xFF859900L
)

/**
 * charcoal, eigengrau and green share 0xFF21252BL, and errorText repeats sageLight.
 */
val OneDarkDark = ThemeVariant(
    charcoal = 0xFF21252BL, battleship = 0xFF282C34L,
    darkCyan = 0xFF2C313AL, steelTeal = 0xFF262A32L,
    ultraviolet = 0xFF242932L, prussianBlue = 0xFF2F343EL,
    eigengrau = 0xFF21252BL, midnightGreen = 0xFF3A3F4BL,
    yaleBlue = 0xFF333844L, coolBlue = 0xFF454B57L,
    glaucous = 0xFF528BFFL, chineseSilver = 0xFF3B4048L,
    sageLight = 0xFFDCDFE4L, text = 0xFF9DA5B4L, hint = 0xFF61AFEFL,
    textVariant = 0xFF56B6C2L, iceBlue = 0xFF3E699CL, green = 0xFF21252BL,
    errorText = 0xFFDCDFE4L, sageLight2 = 0xFFDCDFE4L, text2 = 0xFF9DA5B4L,
    ghostWhite = 0xFFE06C75L, silver = 0xFF98C379L
)

/**
 * battleship, eigengrau, green and errorText all use 0xFFFAFAFAL.
 */
val OneDarkLight = ThemeVariant(
    charcoal = 0xFFEAEAECL, battleship = 0xFFFAFAFAL,
    darkCyan = 0xFFFFFEFFL, steelTeal = 0xFFEDEDEFL,
    ultraviolet = 0xFFE6E6E8L, prussianBlue = 0xFFF2F2F3L,
    eigengrau = 0xFFFAFAFAL, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF4F4F5L, coolBlue = 0xFFE3E4E6L,
    glaucous = 0xFFD8E4F6L, chineseSilver = 0xFFD8D8DBL,
    sageLight = 0xFF383A42L, text = 0xFF6B7280L, hint = 0xFF2A5FD6L,
    textVariant = 0xFF0184BCL, iceBlue = 0xFF3B5BB8L, green = 0xFFFAFAFAL,
    errorText = 0xFFFAFAFAL, sageLight2 = 0xFF383A42L, text2 = 0xFF6B7280L,
    ghostWhite = 0xFFE45649L, silver = 0xFF50A14FL
)

/**
 * hint and silver share 0xFFA6E22EL, and glaucous and iceBlue share 0xFF75715EL; charcoal,
 * eigengrau and green share 0xFF211F1CL.
 */
val MonokaiDark = ThemeVariant(
    charcoal = 0xFF211F1CL, battleship = 0xFF272822L,
    darkCyan = 0xFF2B2C26L, steelTeal = 0xFF252620L,
    ultraviolet = 0xFF24251FL, prussianBlue = 0xFF30312BL,
    eigengrau = 0xFF211F1CL, midnightGreen = 0xFF3E3D36L,
    yaleBlue = 0xFF34352FL, coolBlue = 0xFF4A4B42L,
    glaucous = 0xFF75715EL, chineseSilver = 0xFF3B3C34L,
    sageLight = 0xFFF8F8F2L, text = 0xFFA2A291L, hint = 0xFFA6E22EL,
    textVariant = 0xFFE6DB74L, iceBlue = 0xFF75715EL, green = 0xFF211F1CL,
    errorText = 0xFFF8F8F2L, sageLight2 = 0xFFF8F8F2L, text2 = 0xFFA2A291L,
    ghostWhite = 0xFFF92672L, silver = 0xFFA6E22EL
)

/**
 * hint and silver again share one value (0xFF5C7A00L), as in MonokaiDark; battleship, eigengrau,
 * green and errorText share 0xFFF9F8F4L.
 */
val MonokaiLight = ThemeVariant(
    charcoal = 0xFFEDEAE3L, battleship = 0xFFF9F8F4L,
    darkCyan = 0xFFFFFEFBL, steelTeal = 0xFFEFEDE5L,
    ultraviolet = 0xFFEAE7DEL, prussianBlue = 0xFFF4F2EAL,
    eigengrau = 0xFFF9F8F4L, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF5F3ECL, coolBlue = 0xFFE8E5DBL,
    glaucous = 0xFFE4E9C8L, chineseSilver = 0xFFDBD8CCL,
    sageLight = 0xFF2D2C25L, text = 0xFF6E6D5EL, hint = 0xFF5C7A00L,
    textVariant = 0xFF8A6D00L, iceBlue = 0xFF6D8034L, green = 0xFFF9F8F4L,
    errorText = 0xFFF9F8F4L, sageLight2 = 0xFF2D2C25L, text2 = 0xFF6E6D5EL,
    ghostWhite = 0xFFC4114BL, silver = 0xFF5C7A00L
)

/**
 * charcoal, eigengrau and green share 0xFF191724L; prussianBlue matches midnightGreen, and
 * darkCyan matches yaleBlue.
 */
val RosePineDark = ThemeVariant(
    charcoal = 0xFF191724L, battleship = 0xFF1F1D2EL,
    darkCyan = 0xFF221F35L, steelTeal = 0xFF1D1B2AL,
    ultraviolet = 0xFF1C1A2AL, prussianBlue = 0xFF26233AL,
    eigengrau = 0xFF191724L, midnightGreen = 0xFF26233AL,
    yaleBlue = 0xFF221F35L, coolBlue = 0xFF312E48L,
    glaucous = 0xFF403D64L, chineseSilver = 0xFF2E2B44L,
    sageLight = 0xFFE0DEF4L, text = 0xFF908CAAL, hint = 0xFFC4A7E7L,
    textVariant = 0xFF9CCFD8L, iceBlue = 0xFF6E6A86L, green = 0xFF191724L,
    errorText = 0xFFE0DEF4L, sageLight2 = 0xFFE0DEF4L, text2 = 0xFF908CAAL,
    ghostWhite = 0xFFEB6F92L, silver = 0xFF95B1ACL
)

/**
 * hint and silver share 0xFF286983L; battleship, eigengrau, green and errorText share 0xFFFAF4EDL.
 */
val RosePineLight = ThemeVariant(
    charcoal = 0xFFEFEDEAL, battleship = 0xFFFAF4EDL,
    darkCyan = 0xFFFFFAF3L, steelTeal = 0xFFEDE7DEL,
    ultraviolet = 0xFFEBE4DAL, prussianBlue = 0xFFF6F0E6L,
    eigengrau = 0xFFFAF4EDL, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF7F0E5L, coolBlue = 0xFFEDE4D6L,
    glaucous = 0xFFDFE7EAL, chineseSilver = 0xFFDDD5C9L,
    sageLight = 0xFF4C476EL, text = 0xFF797593L, hint = 0xFF286983L,
    textVariant = 0xFF6B5E93L, iceBlue = 0xFF1F5470L, green = 0xFFFAF4EDL,
    errorText = 0xFFFAF4EDL, sageLight2 = 0xFF4C476EL, text2 = 0xFF797593L,
    ghostWhite = 0xFFB4637AL, silver = 0xFF286983L
)

/**
 * Like ZendaNixDark, green is its own value (0xFF071013L against charcoal 0xFF0B0F14L).
 * errorText (0xFFD9FBF7L) also differs from sageLight (0xFFD9E7EEL).
 */
val CyberDark = ThemeVariant(
    charcoal = 0xFF0B0F14L, battleship = 0xFF10161DL,
    darkCyan = 0xFF121922L, steelTeal = 0xFF0E141BL,
    ultraviolet = 0xFF0F151CL, prussianBlue = 0xFF151D26L,
    eigengrau = 0xFF0A0E13L, midnightGreen = 0xFF1B2530L,
    yaleBlue = 0xFF16202AL, coolBlue = 0xFF24313EL,
    glaucous = 0xFF1E4A55L, chineseSilver = 0xFF1E2A35L,
    sageLight = 0xFFD9E7EEL, text = 0xFF7C93A3L, hint = 0xFF2AD4C8L,
    textVariant = 0xFF7FE7DFL, iceBlue = 0xFF146B6BL, green = 0xFF071013L,
    errorText = 0xFFD9FBF7L, sageLight2 = 0xFFD9E7EEL, text2 = 0xFF7C93A3L,
    ghostWhite = 0xFFFF4D6DL, silver = 0xFF3DDC97L
)

/**
 * As in CyberDark, errorText (0xFFE8FAF8L) is its own value; green repeats battleship, while
 * eigengrau (0xFFF7FBFCL) differs from both.
 */
val CyberLight = ThemeVariant(
    charcoal = 0xFFE4EBEEL, battleship = 0xFFF2F7F9L,
    darkCyan = 0xFFFAFDFEL, steelTeal = 0xFFE9EFF2L,
    ultraviolet = 0xFFDFE7EBL, prussianBlue = 0xFFEDF3F5L,
    eigengrau = 0xFFF7FBFCL, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFF0F5F7L, coolBlue = 0xFFDFE8ECL,
    glaucous = 0xFFD3EAE8L, chineseSilver = 0xFFD2DDE2L,
    sageLight = 0xFF152229L, text = 0xFF54707FL, hint = 0xFF0B7C74L,
    textVariant = 0xFF095F5AL, iceBlue = 0xFF0E6B64L, green = 0xFFF2F7F9L,
    errorText = 0xFFE8FAF8L, sageLight2 = 0xFF152229L, text2 = 0xFF54707FL,
    ghostWhite = 0xFFC42B4BL, silver = 0xFF12805CL
)

/**
 * hint is 0xFF4FD1B0L, the first of the dark auroraStops. green and errorText are distinct values
 * rather than copies of charcoal and sageLight, as in ZendaNixDark and CyberDark.
 */
val AuroraDark = ThemeVariant(
    charcoal = 0xFF0A1017L, battleship = 0xFF0F1721L,
    darkCyan = 0xFF111B27L, steelTeal = 0xFF0D151FL,
    ultraviolet = 0xFF0E1620L, prussianBlue = 0xFF141E2BL,
    eigengrau = 0xFF090F16L, midnightGreen = 0xFF1B2A38L,
    yaleBlue = 0xFF16232FL, coolBlue = 0xFF24384AL,
    glaucous = 0xFF1E4D4FL, chineseSilver = 0xFF1C2A38L,
    sageLight = 0xFFDCE9F2L, text = 0xFF7E96A8L, hint = 0xFF4FD1B0L,
    textVariant = 0xFF8FE7D4L, iceBlue = 0xFF1F6E62L, green = 0xFF081210L,
    errorText = 0xFFD6F7EEL, sageLight2 = 0xFFDCE9F2L, text2 = 0xFF7E96A8L,
    ghostWhite = 0xFFE96D87L, silver = 0xFF57C99BL
)

/**
 * hint (0xFF0C7268L) is not among auroraStopsLight; green repeats battleship, while errorText
 * (0xFFEAF7F4L) is its own value.
 */
val AuroraLight = ThemeVariant(
    charcoal = 0xFFE7F0EEL, battleship = 0xFFF3F8F6L,
    darkCyan = 0xFFFAFDFBL, steelTeal = 0xFFEAF2EFL,
    ultraviolet = 0xFFDFEAE6L, prussianBlue = 0xFFF0F5F2L,
    eigengrau = 0xFFF5FAF8L, midnightGreen = 0xFFFFFFFFL,
    yaleBlue = 0xFFEFF5F2L, coolBlue = 0xFFDEEAE5L,
    glaucous = 0xFFD5EBE7L, chineseSilver = 0xFFCFDEDAL,
    sageLight = 0xFF14292EL, text = 0xFF4F6E75L, hint = 0xFF0C7268L,
    textVariant = 0xFF0A5A54L, iceBlue = 0xFF0A5F58L, green = 0xFFF3F8F6L,
    errorText = 0xFFEAF7F4L, sageLight2 = 0xFF14292EL, text2 = 0xFF4F6E75L,
    ghostWhite = 0xFFBC3A55L, silver = 0xFF1D7A55L
)
