package app.zendanix.widget.external

import android.content.Context
import app.zendanix.BuildConfig

/** This build's version name, e.g. "1.0.10". */
fun currentAppVersion(context: Context): String = BuildConfig.VERSION_NAME

private fun semverParts(version: String): List<Int> =
    version.split('.').map { it.toIntOrNull() ?: 0 }.let { it + List((3 - it.size).coerceAtLeast(0)) { 0 } }

private fun compareSemver(a: String, b: String): Int {
    val pa = semverParts(a)
    val pb = semverParts(b)
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/** Whether an app at [app] meets the minimum version [min]. */
fun appSupports(app: String, min: String): Boolean = compareSemver(app, min) >= 0

/** True when [candidate] is not strictly newer than [installed]. */
fun isNotNewerThan(installed: String, candidate: String): Boolean = compareSemver(candidate, installed) <= 0

/** The repository name of a raw.githubusercontent.com catalog URL (`/<owner>/<repo>/...`), or null. */
fun catalogRepoName(url: String): String? {
    val rest = url.substringAfter("://", "").takeIf { it.startsWith("raw.githubusercontent.com/") } ?: return null
    return rest.split('/').getOrNull(2)?.takeIf { it.isNotEmpty() }
}

/** Why a plugin may not install under the revocation list, or null when neither it nor its publisher is revoked. */
fun revocationProblem(revoked: Set<String>, id: String, kid: String?): String? = when {
    id in revoked -> "$id is revoked"
    kid != null && kid in revoked -> "$id refused: publisher key '$kid' is revoked"
    else -> null
}
