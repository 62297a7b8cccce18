package app.zendanix.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.zendanix.MainActivity
import app.zendanix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder for the self-updater's UI state, exposed as [StateFlow]s.
 */
object UpdateController {

    /**
     * States the updater UI can show. A check moves Idle or an earlier result to Checking, then to
     * UpToDate, Available, Required or Failed. install moves Available, Required or Failed to
     * Installing, then back to Available or to Failed.
     */
    sealed interface Ui {
        data object Idle : Ui
        data object Checking : Ui
        data object UpToDate : Ui
        data class Available(val manifest: ReleaseManifest, val sizeBytes: Long) : Ui
        data class Installing(val manifest: ReleaseManifest) : Ui

        /**
         * The installed build is below the server's floor. [manifest] is the
         * build on offer, if any.
         */
        data class Required(val floor: Int, val manifest: ReleaseManifest?) : Ui

        /** Check/download failed. [manifest] set when a download failed and can be retried. */
        data class Failed(val message: String, val manifest: ReleaseManifest?) : Ui
    }

    /**
     * Keys in one private SharedPreferences file, always opened through the application context by
     * prefs().
     */
    private const val PREFS = "zendanix_update_ui"
    private const val KEY_NOTIFIED = "notified_version_code"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_DISMISSED = "dismissed_version_code"
    private const val CHANNEL_ID = "app_updates"
    /**
     * A fixed id, so a notification for a newer version replaces the one already shown instead of
     * stacking.
     */
    private const val NOTIFICATION_ID = 7301

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later checks.
     * Main.immediate runs state writes on the main thread, and runs them without a re-dispatch
     * when the caller is already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Volatile because init can swap the manager while coroutines read it.
     */
    @Volatile
    private var manager = UpdateManager()

    private val _state = MutableStateFlow<Ui>(Ui.Idle)
    val state: StateFlow<Ui> = _state.asStateFlow()

    /** Version code the user dismissed ("not now"). */
    private val _dismissed = MutableStateFlow(0)
    val dismissedVersionCode: StateFlow<Int> = _dismissed.asStateFlow()

    /**
     * The one check or install in flight. checkNow and install both return early while it is
     * active, so they never run at once.
     */
    private var job: Job? = null

    /** [checker] is the release server and keys the checks and installs use (the built-in ones by default). */
    fun init(context: Context, checker: UpdateChecker = UpdateChecker()) {
        // Checks and installs use the default UpdateManager until this runs, so call init before
        // them.
        manager = UpdateManager(checker)
        // Restores the dismissed code saved by dismiss. It reads 0 when nothing was ever stored.
        _dismissed.value = context.prefs().getInt(KEY_DISMISSED, 0)
    }

    /**
     * Background check, run only when the cooldown since the last check has
     * passed.
     */
    fun checkIfDue(context: Context) {
        val now = System.currentTimeMillis()
        // Reads 0 when no check has been recorded, which UpdateLogic.isCheckDue then judges
        // against now.
        val last = context.prefs().getLong(KEY_LAST_CHECK, 0L)
        if (!UpdateLogic.isCheckDue(last, now)) return
        checkNow(context, userInitiated = false)
    }

    /**
     * Fetch the release manifest. A background check is silent on failure; a
     * user-initiated one surfaces it.
     */
    fun checkNow(context: Context, userInitiated: Boolean = true) {
        val appContext = context.applicationContext
        if (job?.isActive == true) return
        // A background check shows Checking only from Idle. An Available, Required or Failed
        // screen already shown stays visible while the check runs.
        _state.value = if (userInitiated || _state.value == Ui.Idle) Ui.Checking else _state.value
        job = scope.launch {
            val result = manager.check(appContext)
            // Saved after every finished check, failures included, so the cooldown in checkIfDue
            // restarts even when the server was unreachable.
            appContext.prefs().edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            _state.value = when (result) {
                is UpdateManager.UpdateState.UpToDate -> Ui.UpToDate
                is UpdateManager.UpdateState.Available -> {
                    // Runs before the state changes. Errors while posting are swallowed inside
                    // maybeNotify, so the result still reaches the state.
                    maybeNotify(appContext, result.manifest)
                    Ui.Available(result.manifest, result.sizeBytes)
                }
                is UpdateManager.UpdateState.Blocked ->
                    Ui.Required(result.floor, result.offered)
                is UpdateManager.UpdateState.Failed ->
                    if (userInitiated) Ui.Failed(describe(result.error), null)
                    else if (_state.value == Ui.Checking) Ui.Idle else _state.value
            }
        }
    }

    /** Download the offered build and hand it off to the system installer. */
    fun install(context: Context) {
        val appContext = context.applicationContext
        // Only states that carry a manifest can install. Required or Failed with a null manifest
        // returns here, and so does a Failed from a check.
        val manifest = when (val s = _state.value) {
            is Ui.Available -> s.manifest
            is Ui.Required -> s.manifest
            is Ui.Failed -> s.manifest
            else -> null
        } ?: return
        // Checked after the manifest is found, so a running check or install blocks this call
        // without touching the state.
        if (job?.isActive == true) return
        _state.value = Ui.Installing(manifest)
        job = scope.launch {
            // On Done the size shown is the manifest's apkSizeBytes, not the size the check
            // reported.
            _state.value = when (val out = manager.downloadAndInstall(appContext, manifest)) {
                // Handed off to the system installer; keep offering the same build.
                is UpdateManager.InstallOutcome.Done -> Ui.Available(manifest, manifest.apkSizeBytes)
                is UpdateManager.InstallOutcome.Failed -> Ui.Failed(describe(out.error), manifest)
            }
        }
    }

    /**
     * Persists and publishes the code together, so init restores the same value on the next
     * launch.
     */
    fun dismiss(context: Context, versionCode: Int) {
        context.prefs().edit().putInt(KEY_DISMISSED, versionCode).apply()
        _dismissed.value = versionCode
    }

    /** User-readable copy for an [UpdateManager.UpdateError]. */
    private fun describe(error: UpdateManager.UpdateError): String = when (error) {
        is UpdateManager.UpdateError.Network ->
            "Couldn't reach the update server. Check your connection and try again."
        is UpdateManager.UpdateError.Verification ->
            "The update didn't pass its safety check, so it was not installed."
        is UpdateManager.UpdateError.Download ->
            "The download didn't complete or didn't match its checksum. Please try again."
        is UpdateManager.UpdateError.Install ->
            "Android couldn't start the install. Please try again."
    }

    /**
     * Raise one notification per newer available version. Best-effort: any
     * failure while posting is swallowed so the check never crashes.
     */
    private fun maybeNotify(context: Context, manifest: ReleaseManifest) {
        val preferences = context.prefs()
        val lastNotified = preferences.getInt(KEY_NOTIFIED, 0)
        // With no stored value, lastNotified is 0, and UpdateLogic.shouldNotify decides against
        // that.
        if (!UpdateLogic.shouldNotify(manifest.versionCode, lastNotified)) return
        // Android 13+ needs the runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        // runCatching discards any exception from building or posting. return@runCatching leaves
        // only this block, so disabled notifications end the call quietly.
        runCatching {
            val manager = NotificationManagerCompat.from(context)
            if (!manager.areNotificationsEnabled()) return@runCatching
            val channel = NotificationChannel(
                CHANNEL_ID,
                "App updates",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Tells you when a new version of ZendaNix is ready." }
            // Runs on every notification; posting needs the channel to exist first.
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. SINGLE_TOP reuses
            // MainActivity when it is already on top instead of stacking a copy.
            val openApp = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // At most four lines. The first becomes the collapsed text, and all of them become the
            // bulleted expanded text, with a fallback when there are none.
            val notes = UpdateLogic.noteLines(manifest.notes, maxItems = 4)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_zendanix)
                .setContentTitle("ZendaNix ${manifest.versionName} is available")
                .setContentText(notes.firstOrNull() ?: "Tap to see what's new.")
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        notes.joinToString("\n") { "• $it" }.ifBlank { "Tap to see what's new." },
                    ),
                )
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID, notification)
            // Recorded only after notify returns. If permission is missing, notifications are off
            // or an exception is thrown, nothing is stored, and the next check tries this version
            // again.
            preferences.edit().putInt(KEY_NOTIFIED, manifest.versionCode).apply()
        }
    }

    /**
     * Always resolves through applicationContext, so any Context, such as an Activity, reaches the
     * same file.
     */
    private fun Context.prefs(): SharedPreferences =
        applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
