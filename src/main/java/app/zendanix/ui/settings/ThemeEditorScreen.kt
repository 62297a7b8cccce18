package app.zendanix.ui.settings

// Editable theme tokens, grouped by area; each token is a key paired with its label.
private val tokenGroups: List<TokenGroup> = listOf(
    TokenGroup("Accent", "The signature color: buttons, highlights, selected items and links.", listOf(
        "accent" to "Primary accent",
        "accentBright" to "Bright accent",
        "accentDeep" to "Deep accent (filled)",
        "m3Primary" to "Material primary",
    )),
    TokenGroup("Surfaces", "The backgrounds of screens, bars and cards. Lower the transparency bar on any of them to let what is behind show through.", listOf(
        "screenBg" to "App background",
        "chrome" to "Surface",
        "maximizedSurface" to "Maximized plugin page",
        "chromeGradientTop" to "Surface highlight",
        "chromeGradientBottom" to "Surface shade",
        "tabStrip" to "Navigation strip",
        "deck" to "Cards & deck",
    )),
    TokenGroup("Content", "Text and the lines between things. Keep these readable against the surfaces.", listOf(
        "textPrimary" to "Primary text",
        "textDim" to "Secondary text",
        "divider" to "Dividers & borders",
        "onAccentDeep" to "Text on filled buttons",
    )),
    TokenGroup("Keyboard", "The on-screen ZendaNix keyboard. Every key color has a transparency bar, so keys can be glassy.", listOf(
        "key" to "Key",
        "keyAlt" to "Alt key",
        "keyPressed" to "Pressed key",
        "keyActive" to "Active / locked key",
        "enterGlyph" to "Enter glyph",
    )),
    TokenGroup("Terminal", "The terminal itself: its backdrop, background and text colors. Background transparency is the slider above.", listOf(
        "screenBg" to "Behind-terminal backdrop",
        "canvas" to "Terminal background",
        "onCanvas" to "Terminal text",
        "onCanvasDim" to "Terminal dim text",
    )),
    TokenGroup("Status", "Colors that mean something: errors and success.", listOf(
        "danger" to "Error / destructive",
        "runningGreen" to "Success / running",
    )),
)

// Short explanation of where each token's color shows up.
private val tokenHelp: Map<String, String> = mapOf(
    "accent" to "Buttons, links and selection highlights.",
    "accentBright" to "Hover and pressed glow of the accent.",
    "accentDeep" to "Fill of primary buttons.",
    "m3Primary" to "Accent used by system-style controls and switches.",
    "screenBg" to "The very back of every screen.",
    "chrome" to "Top bars, sheets and panels.",
    "maximizedSurface" to "Background of a plugin opened full screen.",
    "chromeGradientTop" to "Light edge at the top of bars.",
    "chromeGradientBottom" to "Shade at the bottom of bars.",
    "tabStrip" to "The bottom navigation strip.",
    "deck" to "Cards, tiles and the keyboard deck.",
    "textPrimary" to "Main text and titles.",
    "textDim" to "Hints, captions and secondary text.",
    "divider" to "Thin lines and card borders.",
    "onAccentDeep" to "Text drawn on top of filled buttons.",
    "key" to "Normal keys.",
    "keyAlt" to "Modifier and symbol keys (Ctrl, Alt, Tab).",
    "keyPressed" to "A key while your finger is on it.",
    "keyActive" to "A latched key, like Ctrl held on.",
    "enterGlyph" to "The Enter arrow on the Enter key.",
    "canvas" to "Terminal background color (see the transparency slider).",
    "onCanvas" to "Terminal text.",
    "onCanvasDim" to "Dimmed terminal text and prompts.",
    "danger" to "Errors and delete buttons.",
    "runningGreen" to "Success and running indicators.",
)
