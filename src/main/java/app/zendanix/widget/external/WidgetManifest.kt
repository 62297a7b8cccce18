package app.zendanix.widget.external

import kotlinx.serialization.Serializable

/**
 * A downloaded whole-module widget: the manifest a catalog entry's `file` points at. It names the
 * widget and carries the card's text.
 */
@Serializable
data class WidgetManifest(
    val id: String,
    val name: String,
    val version: String,
    val summary: String = "",
    val author: String = "",
)

/** The shape checks a stored or downloaded manifest must pass. */
object WidgetManifestValidator {
    sealed interface Result {
        data object Valid : Result
        data class Invalid(val reason: String) : Result
    }

    fun validate(manifest: WidgetManifest): Result = when {
        !WidgetCatalogCodec.idRegex.matches(manifest.id) -> Result.Invalid("bad id '${manifest.id}'")
        manifest.name.isBlank() -> Result.Invalid("${manifest.id}: empty name")
        !WidgetCatalogCodec.semverRegex.matches(manifest.version) ->
            Result.Invalid("${manifest.id}: bad version '${manifest.version}'")
        else -> Result.Valid
    }
}
