package app.zendanix.update

import kotlinx.serialization.json.JsonObject

/**
 * The signed release manifest, with [raw] holding the manifest object as
 * received alongside its parsed fields.
 */
data class ReleaseManifest(
    val raw: JsonObject,
    val signatureB64: String,
    val keyId: String,
    val versionName: String,
    val versionCode: Int,
    val minSupportedVersionCode: Int,
    val mandatory: Boolean,
    val releasedAt: String,
    val notes: String,
    val apkSha256: String,
    val apkCertificateSha256: String,
    val apkSizeBytes: Long,
    val apkDownloadUrl: String,
    val apkReleaseId: String,
)
