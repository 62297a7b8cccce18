/*
 * Turns agent hook signals into one messaging-style notification per terminal session and keeps
 * the agent facts for the hub notification's rows. init must run first: it stores the application
 * context that every posting path needs, creates the channel and registers onAgentEvent with
 * detection. Each new signal sequence number for a session leads to one postAlert call. That call
 * checks settings, the viewed session and permission, records the message in AlertHistory and has
 * show rebuild the whole conversation. The Reply and Mark read actions target
 * NotificationActionReceiver. onReplied and dismissAlert clear the session's signal in
 * AgentSignalBridge.
 */
package app.zendanix.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import app.zendanix.MainActivity
import app.zendanix.R
import app.zendanix.terminal.AgentEventInput
import app.zendanix.terminal.AgentRuntimeDetection
import app.zendanix.terminal.AgentRuntimeState
import app.zendanix.terminal.AgentSignalBridge
import app.zendanix.terminal.TerminalService
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-terminal agent alerts: one notification per session, a conversation of what the agent
 * said ([AlertHistory]) with inline reply and "mark read", posted as [NotificationSettings]
 * allows. It consumes the [AgentEventInput]s of [AgentRuntimeDetection], which [init] starts.
 */
object NotificationCoordinator {
    /**
     * evidence becomes the message text and agentLabel its sender; terminalLabel becomes the
     * conversation title.
     */
    data class AgentAlert(
        val terminalId: Long,
        val phase: SessionHubModel.Phase,
        val agentLabel: String,
        val terminalLabel: String,
        val evidence: String,
    )

    const val CHANNEL_ID = "agent_alerts"
    /**
     * Notification ids are 20_000 plus the session id modulo 10_000, so sessions whose ids differ
     * by a multiple of 10_000 share one notification.
     */
    private const val NOTIFICATION_ID_BASE = 20_000
    /**
     * Request codes: actions use 60_000 + 2 × (id % 10_000) + slot (60_000..79_999) and taps use
     * 80_000 + id % 10_000. Distinct codes stop FLAG_UPDATE_CURRENT from overwriting another
     * session's or another action's intent.
     */
    private const val REQUEST_BASE = 60_000

    /**
     * Null until init; postAlert and onReplied do nothing while it is null, and dismissAlert skips
     * the cancel.
     */
    @Volatile
    private var appContext: Context? = null

    /** The session on screen, published by the root while the terminal is shown; else null. */
    @Volatile
    var viewedSessionId: Long? = null

    /** The agent facts of the hub notification's rows, from the latest observations. */
    @Volatile
    var hubFacts: Map<Long, SessionHubModel.AgentFact> = emptyMap()
        private set

    /**
     * Per-session messages that make up each conversation; only dismissAlert clears a session's
     * messages.
     */
    private val history = AlertHistory()
    /**
     * Terminal labels from SessionsChanged events and posted alerts, used as the title; "Terminal"
     * when none is known.
     */
    private val labels = ConcurrentHashMap<Long, String>()
    /**
     * The highest signal seq already turned into an alert per session, so a repeated observation
     * of the same signal does not alert again.
     */
    private val alertedSeq = ConcurrentHashMap<Long, Long>()

    /** From the app's start: keeps the context, makes the channel and starts agent detection. */
    fun init(context: Context) {
        appContext = context.applicationContext
        // Creating a channel whose id already exists does not create a second one, so repeated
        // init calls are harmless.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Agent alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "An agent needs your permission or input, or finished its turn."
            },
        )
        // Runs after appContext and the channel are set, so the first event can already post.
        AgentRuntimeDetection.start(::onAgentEvent)
    }

    /** Posts [alert] for its terminal; false when the settings, the screen or the system keep it back. */
    fun postAlert(alert: AgentAlert): Boolean {
        val context = appContext ?: return false
        val settings = NotificationSettings.current
        // Only the three waiting phases map to an alert kind; any other phase returns false before
        // anything is recorded.
        val kind = when (alert.phase) {
            SessionHubModel.Phase.NEEDS_PERMISSION -> NotificationSettings.AlertKind.PERMISSION
            SessionHubModel.Phase.NEEDS_INPUT -> NotificationSettings.AlertKind.INPUT
            SessionHubModel.Phase.TURN_DONE -> NotificationSettings.AlertKind.TURN
            else -> return false
        }
        if (!NotificationSettings.allows(kind, settings)) return false
        // Held back only when the session on screen is this exact terminal.
        if (settings.suppressWhenViewing && viewedSessionId == alert.terminalId) return false
        if (!canPost(context)) return false
        // The label and message are recorded only after every check passes, so a held-back alert
        // leaves no trace in the conversation.
        labels[alert.terminalId] = alert.terminalLabel
        history.add(alert.terminalId, AlertHistory.Message(alert.agentLabel, alert.evidence, System.currentTimeMillis()))
        return show(context, alert.terminalId, silent = false)
    }

    /** The receiver typed [reply] into the session; the conversation shows it. */
    fun onReplied(sessionId: Long, reply: String, delivered: Boolean) {
        val context = appContext ?: return
        AgentSignalBridge.clear(sessionId)
        // Example: reply "yes" to an ended terminal is shown as "yes (not sent: the terminal has
        // ended)".
        val text = if (delivered) reply else "$reply (not sent: the terminal has ended)"
        // A null sender is drawn by MessagingStyle as the user ("You").
        history.add(sessionId, AlertHistory.Message(null, text, System.currentTimeMillis()))
        // Posted with setOnlyAlertOnce, so updating a notification that is still showing does not
        // sound again.
        if (canPost(context)) show(context, sessionId, silent = true)
    }

    /** "Mark read": the alert goes and the session no longer waits on the user. */
    fun dismissAlert(sessionId: Long) {
        AgentSignalBridge.clear(sessionId)
        history.clear(sessionId)
        // Uses the same id mapping as show, so it removes this session's notification.
        appContext?.let { NotificationManagerCompat.from(it).cancel(notificationId(sessionId)) }
    }

    /** The consumer of agent detection: alerts for new hook signals, hub facts for the rows. */
    internal fun onAgentEvent(input: AgentEventInput) {
        when (input) {
            is AgentEventInput.SessionsChanged -> input.live.forEach { labels[it.sessionId] = it.label }
            is AgentEventInput.ObservationsChanged -> {
                input.observations.forEach { (id, observation) ->
                    val signal = observation.signal ?: return@forEach
                    // Example: stored 5 and signal seq 5 skip; seq 6 is stored, then posted. A
                    // missing entry counts as 0, so a seq of 0 or less never alerts. The seq is
                    // stored even when postAlert holds the alert back.
                    if ((alertedSeq[id] ?: 0L) >= signal.seq) return@forEach
                    alertedSeq[id] = signal.seq
                    postAlert(
                        AgentAlert(
                            terminalId = id,
                            phase = signal.phase,
                            agentLabel = observation.agent?.displayName ?: "Agent",
                            terminalLabel = labels[id] ?: "Terminal",
                            evidence = signal.evidence,
                        ),
                    )
                }
                // A signal's phase wins. Otherwise RUNNING maps to AGENT_RUNNING, and UNKNOWN
                // after an earlier run maps to AGENT_UNKNOWN. Sessions matching none of these are
                // left out of the map.
                val facts = input.observations.mapNotNull { (id, observation) ->
                    val phase = observation.signal?.phase ?: when {
                        observation.state == AgentRuntimeState.RUNNING -> SessionHubModel.Phase.AGENT_RUNNING
                        observation.state == AgentRuntimeState.UNKNOWN && observation.everObservedRunning ->
                            SessionHubModel.Phase.AGENT_UNKNOWN
                        else -> return@mapNotNull null
                    }
                    id to SessionHubModel.AgentFact(observation.agent?.displayName, phase)
                }.toMap()
                // The service resyncs only when the facts differ from the last published map;
                // errors from that sync are ignored.
                if (facts != hubFacts) {
                    hubFacts = facts
                    appContext?.let { context -> runCatching { TerminalService.syncWithSessionState(context) } }
                }
            }
        }
    }

    /**
     * Below API 33 there is no runtime permission to check, but the user can still turn the app's
     * notifications off.
     */
    private fun canPost(context: Context): Boolean =
        (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Any exception while building or posting returns false instead of reaching the caller.
     */
    private fun show(context: Context, sessionId: Long, silent: Boolean): Boolean = runCatching {
        val settings = NotificationSettings.current
        val label = labels[sessionId] ?: "Terminal"
        val messages = history.messages(sessionId)
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("You").build())
            .setConversationTitle(label)
        messages.forEach { message ->
            style.addMessage(message.text, message.timeMillis, message.sender?.let { Person.Builder().setName(it).build() })
        }
        // With lockScreenDetails off, VISIBILITY_PRIVATE shows only the public version, with its
        // generic title, on a secure lock screen.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_terminal)
            .setContentTitle(label)
            .setContentText(messages.lastOrNull()?.text)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tapSession(context, sessionId))
            .setAutoCancel(true)
            .setOnlyAlertOnce(silent)
            .setVisibility(
                if (settings.lockScreenDetails) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_PRIVATE,
            )
            .setPublicVersion(
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_terminal)
                    .setContentTitle("A terminal needs you")
                    .build(),
            )
        // The Reply intent must be mutable so the system can add the typed RemoteInput text; it
        // uses slot 0.
        if (settings.inlineReply) {
            builder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_terminal,
                    "Reply",
                    action(context, NotificationActionReceiver.ACTION_REPLY, sessionId, 0, PendingIntent.FLAG_MUTABLE),
                ).addRemoteInput(RemoteInput.Builder(NotificationActionReceiver.KEY_REPLY).setLabel("Reply to $label").build())
                    .build(),
            )
        }
        // Mark read uses slot 1 and an immutable intent, since nothing is filled in.
        builder.addAction(
            R.drawable.ic_stat_terminal,
            "Mark read",
            action(context, NotificationActionReceiver.ACTION_MARK_READ, sessionId, 1, PendingIntent.FLAG_IMMUTABLE),
        )
        // Reusing the session's id replaces the earlier notification, so the conversation grows in
        // place.
        NotificationManagerCompat.from(context).notify(notificationId(sessionId), builder.build())
        true
    }.getOrDefault(false)

    /**
     * Example: session 12_345 gives 20_000 + 2_345 = 22_345.
     */
    private fun notificationId(sessionId: Long): Int = NOTIFICATION_ID_BASE + (sessionId % 10_000).toInt()

    /**
     * Example: session 7 gives Reply 60_014 and Mark read 60_015.
     */
    private fun action(context: Context, action: String, sessionId: Long, slot: Int, mutability: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_BASE + 2 * (sessionId % 10_000).toInt() + slot,
            Intent(context, NotificationActionReceiver::class.java)
                .setAction(action)
                .putExtra(NotificationActionReceiver.EXTRA_SESSION_ID, sessionId),
            mutability or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Example: session 7 gives 80_007. The "open_session" route and the id are read back by
     * NotificationRoute.fromIntent.
     */
    private fun tapSession(context: Context, sessionId: Long): PendingIntent = PendingIntent.getActivity(
        context,
        REQUEST_BASE + 20_000 + (sessionId % 10_000).toInt(),
        Intent(context, MainActivity::class.java)
            .putExtra(NotificationRoute.EXTRA_ROUTE, "open_session")
            .putExtra(NotificationRoute.EXTRA_SESSION_ID, sessionId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
