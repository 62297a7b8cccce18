package app.zendanix.ui.settings

import androidx.compose.runtime.MutableState
import app.zendanix.settings.AuroraAnimSpec
import app.zendanix.settings.CustomThemeSpec

// Private helper functions used by the theme editor screen.
// They apply edits to the custom theme state: removing token overrides, toggling animation,
// and managing the animation color stops.

private fun notifySpecChanged(
    onSpecChanged: (CustomThemeSpec) -> Unit,
    specState: MutableState<CustomThemeSpec>,
) {
    onSpecChanged(specState.value)
}

private fun notifySpecSelected(
    onSpecSelected: (CustomThemeSpec) -> Unit,
    specState: MutableState<CustomThemeSpec>,
) {
    onSpecSelected(specState.value)
}

// ── State updates ────────────────────────────────────────────────────────────

// Switching off a running animation clears it; switching it on starts from the default spec.
private fun applyAnimationToggle(
    wasEnabled: Boolean,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    updateSpec(
        specState,
        s.copy(
            animation = if (wasEnabled) {
                null
            } else {
                AuroraAnimSpec()
            },
        ),
    )
}

private fun snapshotStopsAndIndex(
    index: Int,
    specState: MutableState<CustomThemeSpec>,
    stopsState: MutableState<List<Long>>,
    sheetIndexState: MutableState<Int?>,
) {
    // No animation, or null colors, snapshots an empty list.
    val colors = specState.value.animation?.colors.orEmpty()
    updateStopsSnapshot(stopsState, colors)
    updateIndex(sheetIndexState, index)
}

private fun removeStop(
    index: Int,
    specState: MutableState<CustomThemeSpec>,
) {
    val anim = specState.value.animation ?: return
    val colors = anim.colors?.toMutableList() ?: return
    // Throws IndexOutOfBoundsException unless index is within 0 until colors.size. A spec with no
    // animation, or with null colors, returns earlier and is left unchanged.
    colors.removeAt(index)
    val s = specState.value
    updateSpec(specState, s.copy(animation = anim.copy(colors = colors)))
}

private fun addStop(
    initialStops: List<Long>,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    // With no stops yet, the list is seeded from initialStops before appending, so three initial
    // stops on an empty spec give four. The appended color always comes from initialStops, not
    // from the current list.
    val colors = (s.animation?.colors ?: emptyList()).ifEmpty { initialStops } + nextStopColor(initialStops)
    // Adding a stop while animation is off creates a default spec, which also switches animation
    // on.
    val anim = s.animation?.copy(colors = colors) ?: AuroraAnimSpec(colors = colors)
    updateSpec(specState, s.copy(animation = anim))
}

private fun invokeWithId(
    callback: (String) -> Unit,
    spec: CustomThemeSpec,
) {
    callback(spec.id)
}

private fun snapshotOverridesAndQuery(
    themeName: String,
    specState: MutableState<CustomThemeSpec>,
    overridesSnapshotState: MutableState<Map<String, Long>>,
    queryState: MutableState<String>,
) {
    updateOverridesSnapshot(overridesSnapshotState, specState.value.overrides)
    updateQuery(queryState, themeName)
}

private fun removeOverride(
    token: String,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    updateSpec(specState, s.copy(overrides = s.overrides - token))
}

private fun removeTokenOverrides(
    group: TokenGroup,
    specState: MutableState<CustomThemeSpec>,
) {
    val s = specState.value
    var overrides = s.overrides
    // Only token names are used. Names without an override leave the map unchanged.
    for ((name, _) in group.tokens) {
        overrides = overrides - name
    }
    updateSpec(specState, s.copy(overrides = overrides))
}
