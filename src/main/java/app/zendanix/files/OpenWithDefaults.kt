package app.zendanix.files

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Per-file-extension "open with" defaults, backed by [SharedPreferences].
 * Maps a lower-cased extension to the package chosen to open it.
 */
object OpenWithDefaults {
    private const val PREFS_NAME = "open_with_defaults"

    /** A target app in an open-with menu: its display label and package name. */
    data class AppOption(val label: String, val packageName: String)

    /** The extension key for [name], lower-cased, or null if it has no extension. */
    fun extensionKey(name: String): String? =
        name.substringAfterLast('.', "").lowercase().takeIf { it.isNotEmpty() }

    /** The saved default package for [name]'s extension, or null if none is set. */
    fun packageFor(context: Context, name: String): String? {
        // Only the text after the last dot counts: "a.tar.gz" gives "gz", ".bashrc" gives
        // "bashrc", and "README" or "x." give null.
        val ext = extensionKey(name) ?: return null
        return prefs(context).getString(ext, null)
    }

    /** Sets (or clears, when [packageName] is null) the default for [name]'s extension. */
    fun setPackage(context: Context, name: String, packageName: String?) {
        // Without an extension, nothing is stored.
        val ext = extensionKey(name) ?: return
        // The remove or put goes in one edit, which apply() writes asynchronously.
        prefs(context).edit().apply {
            if (packageName == null) remove(ext) else putString(ext, packageName)
        }.apply()
    }

    /** Every app that can view [mimeType], de-duplicated by package and label-sorted. */
    fun candidates(context: Context, mimeType: String): List<AppOption> {
        val pm = context.packageManager
        val intent = viewIntent(mimeType)
        // MATCH_DEFAULT_ONLY keeps only activities an implicit startActivity could launch. One
        // package may expose several viewers, so distinctBy keeps its first; sorting on lowercase
        // labels ignores case.
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .map { AppOption(label = it.loadLabel(pm).toString(), packageName = it.activityInfo.packageName) }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /** Whether [packageName] is among the apps that can view [mimeType]. */
    fun handles(context: Context, packageName: String, mimeType: String): Boolean =
        candidates(context, mimeType).any { it.packageName == packageName }

    /** A view intent over a placeholder URI, used to query which apps handle [mimeType]. */
    fun viewIntent(mimeType: String): Intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("content://app.zendanix.fileprovider/staging"), mimeType)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
