package app.zendanix.commercial

import app.zendanix.runtime.RuntimeInstallEvent
import app.zendanix.runtime.RuntimeState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * User-facing copy + state→UI mapping for the gate. Every error has an
 * explicit message.
 */
object GateText {

    /** Maps any failure to exact user-facing copy. Never blank. */
    fun forError(error: Throwable): String = when (error) {
        is ApiError.Network ->
            "Can't reach the server. Check your internet connection and try again."
        is ApiError.RateLimited ->
            "Too many attempts. Please wait a minute and try again."
        is ApiError.Server ->
            "Our server is starting up or busy. Give it a minute and try again."
        is ApiError.Locked -> when (error.code) {
            "DEVICE_LIMIT" ->
                "This account is already using the maximum number of devices. " +
                    "Remove one from another device, then try again."
            "SUSPENDED" ->
                "This account has been suspended. Please contact support."
            "TRIAL_ALREADY_USED" ->
                "A free trial was already used on this account."
            else ->
                "This license can't be used on this device right now."
        }
        is ApiError.Invalid -> when (error.code) {
            "GOOGLE_SIGN_IN_FAILED" -> error.message ?: "Google sign-in didn't complete. Please try again."
            "SIGNED_OUT" -> "Please sign in first."
            else -> "Sign-in didn't work. Please try again."
        }
        else ->
            "Something went wrong. Please try again."
    }

    /**
     * Copy for a browser sign-in failure `reason`. `cancelled` reports no error.
     */
    fun forBrowserSignIn(reason: String): String? = when (reason) {
        "cancelled" -> null
        "unavailable" ->
            "Browser sign-in isn't available right now. Please try Continue " +
                "with Google, or try again later."
        else -> "Google couldn't confirm the sign-in. Please try again."
    }

    /** Whole days remaining of trial, rounded up; 0 when elapsed. */
    fun trialDaysLeft(trialExpEpochSeconds: Long, nowEpochSeconds: Long): Int {
        val remaining = trialExpEpochSeconds - nowEpochSeconds
        // A zero or negative remainder means the trial has elapsed, so this returns 0 rather than
        // a negative count.
        if (remaining <= 0) return 0
        // Adding 86_399 before dividing by 86_400 rounds a partial day up, so 1 second left gives
        // 1 day and 90,000 seconds gives (90,000 + 86,399) / 86,400 = 2 days.
        return ((remaining + 86_399) / 86_400).toInt()
    }

    /**
     * A small summary of the current license for the settings/gate
     * surfaces: a human headline, a detail line, and whether a "buy now"
     * call-to-action makes sense. Non-commercial build states get a plain label
     * rather than a billing prompt.
     */
    data class LicenseSummary(val headline: String, val detail: String, val canBuy: Boolean)

    /**
     * The when is exhaustive over the sealed GateState, so a new state will not compile until it
     * is mapped here.
     */
    fun licenseSummary(
        state: GateState,
        nowSeconds: Long,
        formatDate: (Long) -> String = ::defaultDate,
    ): LicenseSummary = when (state) {
        is GateState.TrialActive -> {
            val days = trialDaysLeft(state.trialExp, nowSeconds)
            // Only exactly one day is singular; 0 still reads "0 days left" if the trial state
            // outlives its expiry.
            val daysText = if (days == 1) "1 day left" else "$days days left"
            LicenseSummary(
                headline = "Free trial",
                detail = "Ends ${formatDate(state.trialExp)} · $daysText",
                canBuy = true,
            )
        }
        GateState.Entitled ->
            LicenseSummary("Full version", "Everything is unlocked. Thank you!", canBuy = false)
        GateState.TrialExpired ->
            LicenseSummary("Trial ended", "Buy the full version to keep using ZendaNix.", canBuy = true)
        GateState.Locked ->
            LicenseSummary("Not unlocked", "This license can't be used on this device right now.", canBuy = true)
        is GateState.OfflineStale ->
            LicenseSummary("Offline", "Couldn't confirm your license. It re-checks when you're online.", canBuy = false)
        GateState.SignedOut ->
            LicenseSummary("Not signed in", "Sign in to start your free trial.", canBuy = false)
        GateState.Unconfigured ->
            LicenseSummary("Sign-in not set up", "This build has no sign-in configured.", canBuy = false)
    }

    /** Medium localized date in the system time zone. */
    private fun defaultDate(epochSeconds: Long): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))

    /** What to show on the first-run download screen for a runtime state. */
    data class RuntimeLine(
        val text: String,
        /** 0f..1f for a determinate bar, or null for an indeterminate one. */
        val fraction: Float?,
        /** True when the runtime is ready. */
        val done: Boolean = false,
        /** True when setup is unsupported, failed, or needs repair. */
        val failed: Boolean = false,
    )

    /** Maps the runtime-install state + last event to screen copy + progress. */
    fun runtimeLine(state: RuntimeState, last: RuntimeInstallEvent?): RuntimeLine = when (state) {
        // A null fraction means an indeterminate bar; every state except DOWNLOADING and READY
        // uses one.
        RuntimeState.NOT_INSTALLED -> RuntimeLine("Linux setup starts automatically…", null)
        RuntimeState.UNSUPPORTED_ABI ->
            RuntimeLine("Linux needs a 64-bit ARM (arm64) device.", null, failed = true)
        RuntimeState.DOWNLOADING -> {
            // Any other event, or none, while downloading leaves both the bar and the size text
            // empty.
            val p = last as? RuntimeInstallEvent.DownloadProgress
            // A missing or non-positive total gives an indeterminate bar instead of a division by
            // zero; coerceIn keeps the fraction in 0f..1f if bytesRead exceeds totalBytes.
            val frac = if (p != null && p.totalBytes > 0) {
                (p.bytesRead.toFloat() / p.totalBytes).coerceIn(0f, 1f)
            } else {
                null
            }
            // Integer division truncates to whole MiB, so 5,500,000 bytes shows as 5.
            val pct = if (p != null) {
                " · ${p.bytesRead / (1024 * 1024)} of ${p.totalBytes / (1024 * 1024)} MB"
            } else {
                ""
            }
            RuntimeLine("Downloading Debian Linux$pct", frac)
        }
        RuntimeState.VERIFYING -> RuntimeLine("Checking the download is intact…", null)
        RuntimeState.EXTRACTING -> RuntimeLine("Unpacking the Linux files…", null)
        RuntimeState.CONFIGURING -> RuntimeLine("Setting up your Linux home…", null)
        // READY is the only state that sets done, and it pins the bar to full.
        RuntimeState.READY -> RuntimeLine("Linux is ready", 1f, done = true)
        RuntimeState.FAILED ->
            RuntimeLine("Linux setup was interrupted. It will retry — or tap to try again.", null, failed = true)
        RuntimeState.REPAIR_REQUIRED ->
            RuntimeLine("Linux needs a quick repair.", null, failed = true)
    }
}
