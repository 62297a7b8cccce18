package app.zendanix.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

/** API-gated ApplicationExitInfo enumeration. */
object ExitReasons {

    /** Human-readable name for an ApplicationExitInfo reason code. */
    fun name(reason: Int): String = when (reason) {
        // These are int constants compiled as literals, so this mapping needs no API check;
        // unlisted codes render as "reason " plus the number.
        ApplicationExitInfo.REASON_UNKNOWN -> "unknown"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit by app"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_ANR -> "not responding (ANR)"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource use"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_FREEZER -> "frozen"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package state change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package updated"
        else -> "reason $reason"
    }

    /**
     * The last [max] exit records for this package, in the order the API returns them.
     * Empty below API 30, for an empty history, or on any failure — forensics never throw.
     */
    fun read(context: Context, max: Int = 8): List<ExitRecord> {
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // pid 0 selects every process of the package; a max of 0 returns all stored records.
            am.getHistoricalProcessExitReasons(context.packageName, /*pid*/ 0, /*maxNum*/ max)
                .map(::toRecord)
        } catch (_: Throwable) {
            // Covers a failed service lookup or cast and any exception the system call raises.
            emptyList()
        }
    }

    /**
     * Only reached from read(), after its SDK check.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun toRecord(info: ApplicationExitInfo) = ExitRecord(
        atMs = info.timestamp,
        reason = info.reason,
        reasonName = name(info.reason),
        description = info.description,
        importance = info.importance,
    )

    /** Reasons blamed on the plugin on screen: a native crash or an ANR. */
    fun blamesActivePlugin(reason: Int): Boolean =
        reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
            reason == ApplicationExitInfo.REASON_ANR
}
