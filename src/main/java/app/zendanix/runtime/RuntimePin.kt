package app.zendanix.runtime

import android.os.Build

/**
 * The pinned runtime build: an official Debian rootfs fetched as an OCI blob from
 * the Docker registry. The URL, digest, size and distribution details are kept
 * together here so they change in lockstep.
 */
object RuntimePin {
    // Registry blob endpoint; the trailing `sha256:<digest>` segment matches SHA256.
    const val URL = "https://registry-1.docker.io/v2/library/debian/blobs/sha256:229b15d702220d963eaa48bcd8eab0ee7aa8f52996309c59cf44fce7deec3869"
    /**
     * Hex digest without the `sha256:` prefix that URL carries. When pinning a new blob, change
     * this, URL and SIZE_BYTES together.
     */
    const val SHA256 = "229b15d702220d963eaa48bcd8eab0ee7aa8f52996309c59cf44fce7deec3869"
    // Pull-scoped anonymous token URL for the registry.
    const val TOKEN_URL = "https://auth.docker.io/token?service=registry.docker.io&scope=repository:library/debian:pull"
    /** Expected size of the blob in bytes. */
    const val SIZE_BYTES = 49761602L
    /**
     * These details describe the pinned blob and must be revised whenever URL points at a
     * different image.
     */
    const val DISTRIBUTION = "Debian"
    const val DISTRIBUTION_VERSION = "13 (trixie)"
    /**
     * Linux name for the same platform Android calls arm64-v8a, so it must stay consistent with
     * REQUIRED_ABI.
     */
    const val ARCHITECTURE = "aarch64"
    /** The ABI this build requires. */
    const val REQUIRED_ABI = "arm64-v8a"

    /** The [RuntimeInstaller.RootfsSpec] this build installs. */
    val spec = RuntimeInstaller.RootfsSpec(
        url = URL,
        sha256 = SHA256,
        sizeBytes = SIZE_BYTES,
        distribution = DISTRIBUTION,
        distributionVersion = DISTRIBUTION_VERSION,
        architecture = ARCHITECTURE,
        tokenUrl = TOKEN_URL,
    )

    /** This build is arm64-only; true if the device lists [REQUIRED_ABI]. */
    fun deviceSupported(): Boolean = Build.SUPPORTED_ABIS.any { it == REQUIRED_ABI }
}
