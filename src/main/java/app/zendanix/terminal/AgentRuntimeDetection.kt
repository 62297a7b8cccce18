/*
 * Polls once a second on an IO coroutine and turns the terminal session list into one
 * session-change input plus a per-session observation map, emitting only the inputs that differ
 * from the previous poll. start and poll are synchronized, so the remembered sessions, the
 * ever-running set and the observation flow change under one poll at a time. Each poll takes a
 * single process snapshot and shares it across all live sessions, and observe then reads each
 * session's record file and hook signal.
 */
package app.zendanix.terminal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

/**
 * Follows the agents in the terminal sessions: per session, its launch record (`root_pid=`,
 * `agent=`) → the process table ([ProcfsReader]) → the record's descendants
 * ([AgentDescendantCorrelator]) → the agent among them ([AgentDiscoveryTokens.match]), plus the
 * hook signals [AgentSignalBridge] received. Each change goes out as an [AgentEventInput].
 */
object AgentRuntimeDetection {
    /**
     * poll compares whole maps of these with !=, so any field change, including a new signal,
     * produces an ObservationsChanged.
     */
    data class Observation(
        val agent: LaunchIdentity.KnownAgent?,
        val state: AgentRuntimeState,
        val everObservedRunning: Boolean,
        val attention: AgentSignalBridge.AgentAttentionPhase,
        /** The hook signal still waiting for the user, if any. */
        val signal: AgentSignalBridge.Signal? = null,
    )

    private const val POLL_MILLIS = 1000L

    /**
     * Consulted once per poll, and only when some session is live.
     */
    @Volatile
    internal var reader: ProcfsReader = HostProcfsReader()

    private val _observations = MutableStateFlow<Map<Long, Observation>>(emptyMap())
    val observations: StateFlow<Map<Long, Observation>> = _observations.asStateFlow()

    /**
     * Session ids seen RUNNING at least once; nothing here removes them, so everObservedRunning
     * stays true after the agent exits.
     */
    private val everRunning = mutableSetOf<Long>()
    /**
     * Starts null, so the first poll always emits SessionsChanged, even with no sessions.
     */
    private var lastSessions: AgentEventInput.SessionsChanged? = null
    private var job: Job? = null

    /** Starts following the sessions for the process lifetime; [onEvent] is told of each change. */
    @Synchronized
    fun start(onEvent: (AgentEventInput) -> Unit) {
        // A second start is a no-op, and the first onEvent stays the only listener.
        if (job != null) return
        job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (isActive) {
                // A poll that throws is dropped for that tick, and the loop carries on.
                runCatching { poll() }.getOrNull()?.forEach(onEvent)
                delay(POLL_MILLIS)
            }
        }
    }

    /** One look at the sessions; returns the inputs that changed. */
    @Synchronized
    fun poll(): List<AgentEventInput> {
        val sessions = TerminalSessionManager.sessions.value
        val live = sessions.filterNot { it.isFinished }.map {
            TrackedAgentLaunch(it.id, it.displayLabel, it.identity as? LaunchIdentity.KnownAgent, it.launchRecordPath)
        }
        val finished = sessions.filter { it.isFinished }.associate { it.id to FinishedAgentLaunch(it.id, it.displayLabel) }
        val events = mutableListOf<AgentEventInput>()
        val sessionsChanged = AgentEventInput.SessionsChanged(live, finished)
        if (sessionsChanged != lastSessions) {
            lastSessions = sessionsChanged
            events += sessionsChanged
        }
        // With no live sessions no snapshot is read and the map is empty, so going from some
        // sessions to none emits one ObservationsChanged with an empty map.
        val snapshot = if (live.isEmpty()) null else reader.snapshot()
        val observations = live.associate { it.sessionId to observe(it, snapshot) }
        if (observations != _observations.value) {
            _observations.value = observations
            events += AgentEventInput.ObservationsChanged(observations)
        }
        return events
    }

    private fun observe(launch: TrackedAgentLaunch, snapshot: ProcfsSnapshot?): Observation {
        val signal = launch.recordPath?.let { AgentSignalBridge.receive(launch.sessionId, it) }
        val record = launch.recordPath?.let(::readRecord)
        val recordAgent = record?.get("agent")?.let(AgentDiscoveryTokens::byToken)
        val rootPid = record?.get("root_pid")?.toIntOrNull() ?: 0
        val matched = if (record != null && snapshot != null) {
            val pids = AgentDescendantCorrelator.correlatedPids(snapshot, rootPid)
            // The first process in snapshot order that is among the correlated pids and matches a
            // token wins.
            snapshot.processes.asSequence().filter { it.pid in pids }.firstNotNullOfOrNull(AgentDiscoveryTokens::match)
        } else {
            null
        }
        // Branch order matters: a session with no record path gives NOT_APPLICABLE; an unwritten
        // record or no snapshot gives UNKNOWN; a record whose descendants hold no agent gives
        // NOT_RUNNING.
        val state = when {
            launch.recordPath == null -> AgentRuntimeState.NOT_APPLICABLE
            record == null || snapshot == null -> AgentRuntimeState.UNKNOWN
            matched != null -> AgentRuntimeState.RUNNING
            else -> AgentRuntimeState.NOT_RUNNING
        }
        if (state == AgentRuntimeState.RUNNING) everRunning += launch.sessionId
        // The agent prefers the matched process, then the record's agent token, then the launch
        // identity.
        return Observation(
            agent = matched ?: recordAgent ?: launch.agent,
            state = state,
            everObservedRunning = launch.sessionId in everRunning,
            attention = signal?.attention ?: AgentSignalBridge.AgentAttentionPhase.NONE,
            signal = signal,
        )
    }

    /** The record's `key=value` lines; null until the guest has written it. */
    private fun readRecord(path: String): Map<String, String>? {
        val text = runCatching { File(path).readText() }.getOrNull() ?: return null
        // Lines without '=' are dropped, the key is everything before the first '=', and the
        // trimmed rest is the value; for a repeated key the last line wins, e.g. "root_pid=4242"
        // gives "4242".
        return text.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=').trim() }
    }
}
