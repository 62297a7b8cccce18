package app.zendanix.widget.external

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pure encode/decode for the installed-plugin catalog plus the product limit
 * on installed plugins.
 */
object WidgetInstallCodec {

  const val MAX_INSTALLED = 12

  /**
   * Extra fields in stored blobs are ignored instead of failing decode.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /** Only the first [MAX_INSTALLED] entries are written. */
  fun encode(manifests: List<WidgetManifest>): String {
    return json.encodeToString(ListSerializer(WidgetManifest.serializer()), manifests.take(MAX_INSTALLED))
  }

  /** Lenient: a corrupt blob must never crash the catalog (empty, not throw). */
  fun decode(raw: String?): List<WidgetManifest> {
    if (raw.isNullOrEmpty()) return emptyList()
    return try {
      json.decodeFromString(ListSerializer(WidgetManifest.serializer()), raw)
    } catch (_: Exception) {
      emptyList()
    }.filter {
      WidgetManifestValidator.validate(it) is WidgetManifestValidator.Result.Valid
    }.distinctBy { it.id }.take(MAX_INSTALLED)
  }

  /**
   * Install [manifest]: an existing entry with the same id is removed and the
   * new one appended at the end; a NEW entry past [MAX_INSTALLED] throws.
   */
  fun install(
    current: List<WidgetManifest>,
    manifest: WidgetManifest,
  ): List<WidgetManifest> {
    val replacing = current.any { it.id == manifest.id }
    // Replacing keeps the count unchanged, so only new ids hit the limit.
    check(replacing || current.size < MAX_INSTALLED) {
      "plugin limit ($MAX_INSTALLED) reached — remove one before installing another"
    }
    // Re-installing moves the entry to the end; take trims a current list that is already over the
    // limit.
    return (current.filterNot { it.id == manifest.id } + manifest)
      .take(MAX_INSTALLED)
  }
}
