package app.zendanix.commercial

import android.app.Application
import app.zendanix.BuildConfig
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CommercialGateViewModel(application: Application) : AndroidViewModel(application) {

    private val profileStore = AccountProfileStore(application)
    private val pendingBrowserSignIn = PendingBrowserSignInStore(application)

    private val gate = LicenseGate(
        sessionStore = SessionStore(application, AndroidKeyStoreVault()),
        entitlementStore = EntitlementStore(application, AndroidKeyStoreVault()),
        backendApi = BackendApi(),
        signIn = GoogleSignInController(),
        deviceIdSource = DeviceInstallIdSource(application),
        // Persist the account identity from the id token, then publish it so
        // the rest of the app can show it.
        onAccountIdentity = { idToken ->
            val profile = AccountProfile.fromIdToken(idToken)
            profileStore.save(profile)
            LicenseStatus.publishProfile(profile)
        },
        // Persist and publish the updated profile.
        onGrantFlags = { profile ->
            profileStore.save(profile)
            LicenseStatus.publishProfile(profile)
        },
    )

    private val _state = MutableStateFlow<GateState>(GateState.SignedOut)
    val state: StateFlow<GateState> = _state
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _message = MutableStateFlow<String?>(null)
    /** A short, user-facing status or error line. */
    val message: StateFlow<String?> = _message

    /**
     * Set while a checkout the user started here is pending; the payment watch polls the
     * server until the gate is Entitled, bounded by [PAYMENT_WATCH_MS].
     */
    private val _awaitingPayment = MutableStateFlow(false)
    val awaitingPayment: StateFlow<Boolean> = _awaitingPayment

    /**
     * Set when the gate turns Entitled after a payment the user started here;
     * cleared by [acknowledgeUnlocked].
     */
    private val _justUnlocked = MutableStateFlow(false)
    val justUnlocked: StateFlow<Boolean> = _justUnlocked

    fun acknowledgeUnlocked() { _justUnlocked.value = false }

    /** Whether the licence gate is configured. */
    fun isConfigured(): Boolean = gate.isConfigured

    /**
     * Saves a fresh verifier + state as the pending browser sign-in, then opens the
     * sign-in page. If no browser can open it, the pending start is dropped again.
     */
    fun signInWithBrowser(activityContext: Context) {
        // A busy gate ignores a new sign-in, so it cannot overwrite the pending start mid-action.
        if (_busy.value) return
        val pending = PendingBrowserSignIn(
            verifier = BrowserSignIn.newVerifier(),
            state = BrowserSignIn.newState(),
            startedAtMs = System.currentTimeMillis(),
        )
        pendingBrowserSignIn.save(pending)
        _message.value = null
        val url = BrowserSignIn.startUrl(
            backendBaseUrl = BuildConfig.BACKEND_BASE_URL,
            verifier = pending.verifier,
            state = pending.state,
        )
        // Dropping the pending start means no later return can match it.
        if (!openCheckout(activityContext, url)) {
            pendingBrowserSignIn.clear()
            _message.value = "No browser is available to open the sign-in page."
        }
    }

    /**
     * Completes a browser-sign-in return once it matches the saved pending start;
     * a return that does not match is ignored.
     */
    private suspend fun finishBrowserSignIn(callback: BrowserCallback) {
        val pending = pendingBrowserSignIn.load()
        // A missing or mismatched return leaves the pending start in place, so a stray callback
        // cannot cancel a real sign-in.
        if (pending == null || !BrowserSignIn.matches(pending, callback, System.currentTimeMillis())) return
        // The pending start is cleared before the exchange, so the same verifier and state cannot
        // be completed twice.
        pendingBrowserSignIn.clear()
        when (callback) {
            is BrowserCallback.Error -> _message.value = GateText.forBrowserSignIn(callback.reason)
            is BrowserCallback.Code -> {
                val res = working { gate.completeBrowserSignIn(callback.code, pending.verifier) }
                res.getOrNull()?.let { _state.value = it }
                res.exceptionOrNull()?.let { _message.value = GateText.forError(it) }
            }
        }
    }

    fun onResumed() {
        val s = _state.value
        // Only a blocked gate or a pending payment is worth rechecking on resume.
        val waiting = s == GateState.TrialExpired || s == GateState.Locked || _awaitingPayment.value
        if (_busy.value || !waiting) return
        viewModelScope.launch {
            runCatching {
                // While a payment is pending, ask the server. Otherwise re-evaluate locally.
                if (_awaitingPayment.value) gate.refreshFromServer() else gate.evaluate(epochSeconds())
            }.onSuccess { fresh ->
                _state.value = fresh
                if (fresh == GateState.Entitled) unlocked()
            }
        }
    }

    private var paymentPoll: Job? = null

    private fun unlocked() {
        // Signal the "Pro unlocked" tick only when a real purchase is completing (we were waiting
        // for payment).
        if (_awaitingPayment.value) _justUnlocked.value = true
        // This must come after the justUnlocked check above, which reads the old awaiting value.
        _awaitingPayment.value = false
        _message.value = null
        // When called from the poll itself, this cancels the current loop at its next delay.
        paymentPoll?.cancel()
    }

    private fun startPaymentWatch() {
        // Only one payment watch runs at a time.
        paymentPoll?.cancel()
        paymentPoll = viewModelScope.launch {
            // 900_000 ms is 15 minutes. At one poll every 4s that is at most 225 refreshes.
            val deadline = System.currentTimeMillis() + PAYMENT_WATCH_MS
            while (_awaitingPayment.value && System.currentTimeMillis() < deadline) {
                delay(PAYMENT_POLL_MS)
                // A failed refresh counts as "not yet" and polling continues until the deadline.
                val s = runCatching { gate.refreshFromServer() }.getOrNull()
                if (s == GateState.Entitled) {
                    _state.value = s
                    unlocked()
                }
            }
        }
    }

    fun signIn(activityContext: Context) {
        viewModelScope.launch {
            working { gate.signIn(activityContext) }
                .onSuccess { _state.value = it }
                .onFailure { _message.value = GateText.forError(it) }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Local sign-out proceeds even if the gate call throws.
            runCatching { gate.signOut() }
            _awaitingPayment.value = false
            paymentPoll?.cancel()
            // Drop the saved and published account identity so a signed-out
            // device shows no stale account.
            profileStore.save(null)
            LicenseStatus.publishProfile(null)
            _message.value = null
            _state.value = GateState.SignedOut
        }
    }

    /** Begins payment. If the browser opens we immediately watch for activation; otherwise we surface an error. */
    fun purchase(activityContext: Context) {
        if (_busy.value) return // ignore rapid repeat taps
        viewModelScope.launch {
            working { gate.startCheckout() }.onSuccess { url ->
                _awaitingPayment.value = true
                if (openCheckout(activityContext, url)) {
                    startPaymentWatch()
                } else {
                    // No browser to open it in: keep waiting and say so.
                    _message.value = "No browser is available to open the payment page."
                }
            }.onFailure { _message.value = GateText.forError(it) }
        }
    }

    fun checkAgain() {
        viewModelScope.launch {
            working {
                if (_awaitingPayment.value) gate.refreshFromServer() else gate.evaluate(epochSeconds())
            }
                .onSuccess {
                    _state.value = it
                    if (it == GateState.Entitled) unlocked()
                    else if (_awaitingPayment.value) _message.value = "No payment found yet. It can take a minute after you pay — try again shortly."
                }
                .onFailure { _message.value = GateText.forError(it) }
        }
    }

    fun clearMessage() { _message.value = null }

    /**
     * Runs [block] with the busy state set and the message cleared. A watchdog flips
     * [_slow] if the work is still busy after [SLOW_AFTER_MS]; busy and slow are always
     * reset when the block ends. Cancellation is rethrown, other exceptions become a failure.
     */
    private suspend fun <T> working(block: suspend () -> T): Result<T> {
        _busy.value = true
        _slow.value = false
        _message.value = null
        val watchdog = viewModelScope.launch {
            delay(SLOW_AFTER_MS)
            if (_busy.value) _slow.value = true
        }
        // CancellationException is rethrown so a cancelled scope is not reported as an ordinary
        // failure. The finally block clears busy and slow even on cancellation, so the UI never
        // stays stuck busy.
        return try { Result.success(block()) } catch (c: CancellationException) { throw c } catch (e: Exception) { Result.failure(e) } finally {
            watchdog.cancel()
            _busy.value = false
            _slow.value = false
        }
    }

    /**
     * Integer division truncates, so 12_999 ms gives 12 s.
     */
    private fun epochSeconds(): Long = System.currentTimeMillis() / 1000

    private val _slow = MutableStateFlow(false)
    /** True once an action run through [working] has been busy for [SLOW_AFTER_MS]. */
    val slow: StateFlow<Boolean> = _slow

    /**
     * Signal from the connectivity callback that we should re-evaluate the gate.
     * Backed by a Channel so a burst of network-available signals coalesces to a
     * single pending evaluate (CONFLATED), instead of stacking a re-evaluate per
     * signal.
     */
    private val recheckNow = Channel<Unit>(Channel.CONFLATED)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Sending to a conflated channel never fails for lack of room. A burst leaves one
            // pending signal.
            recheckNow.trySend(Unit)
        }
    }

    /**
     * This init block must stay below the properties it uses. Kotlin runs initializers and init
     * blocks in textual order.
     */
    init {
        // Publish the saved account identity right away, before the gate re-evaluates.
        LicenseStatus.publishProfile(profileStore.load())

        // Report every gate transition to the process-wide [LicenseStatus].
        viewModelScope.launch {
            _state.collect { LicenseStatus.publish(it) }
        }

        // Evaluate the gate once, then keep rechecking it in the background.
        viewModelScope.launch {
            // On failure the state stays SignedOut, and background rechecks start anyway.
            runCatching { gate.evaluate(epochSeconds()) }
                .onSuccess { _state.value = it }
            recheckInBackground()
        }

        // If registration fails, rechecks still run on the timer. TrialExpired and Locked then
        // never get a connectivity kick.
        runCatching {
            application.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(networkCallback)
        }

        // Complete a browser sign-in whenever a callback lands in the inbox; take()
        // claims the pending callback before it is finished.
        viewModelScope.launch {
            BrowserSignIn.inbox.collect { matched ->
                if (matched != null) BrowserSignIn.take()?.let { finishBrowserSignIn(it) }
            }
        }
    }

    /**
     * Re-evaluates the licence gate in the background. Each round waits for a
     * connectivity signal or the current interval. An OfflineStale gate is re-evaluated
     * every round, with the interval doubling up to [RECHECK_MAX_MS] while it stays stale;
     * a TrialExpired/Locked gate is re-evaluated only after a connectivity signal.
     * Nothing runs while busy or awaiting a payment.
     */
    private suspend fun recheckInBackground() {
        recheckNow.tryReceive()   // drop a signal left over from before the first evaluate
        var interval = RECHECK_FIRST_MS
        while (true) {
            // The backoff applies only while stale. Any other state restarts the next stale spell
            // at RECHECK_FIRST_MS.
            if (_state.value !is GateState.OfflineStale) interval = RECHECK_FIRST_MS
            // withTimeoutOrNull returns null when the interval elapses first, so kicked is true
            // only when a connectivity signal arrived.
            val kicked = withTimeoutOrNull(interval) { recheckNow.receive() } != null
            val s = _state.value
            val due = s is GateState.OfflineStale ||
                (kicked && (s == GateState.TrialExpired || s == GateState.Locked))
            // Skipping here still loops back to wait. The round is dropped, not queued.
            if (!due || _busy.value || _awaitingPayment.value) continue
            runCatching { gate.evaluate(epochSeconds()) }.onSuccess { _state.value = it }
            if (_state.value is GateState.OfflineStale) {
                // The interval doubles while the gate stays OfflineStale and is capped: 15s, 30s,
                // 60s, 120s, 240s, then 300s from there on.
                interval = min(interval * 2, RECHECK_MAX_MS)
            }
        }
    }

    override fun onCleared() {
        // Unregistering a callback that was never registered throws, for example when registration
        // above failed.
        runCatching {
            getApplication<Application>().getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(networkCallback)
        }
    }

    private companion object {
        const val PAYMENT_POLL_MS = 4_000L
        const val PAYMENT_WATCH_MS = 900_000L
        const val RECHECK_FIRST_MS = 15_000L
        const val RECHECK_MAX_MS = 300_000L
        const val SLOW_AFTER_MS = 8_000L
    }
}
