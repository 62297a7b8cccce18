/*
 * Shows whether the Linux desktop can start, and offers ways forward. On entry, and on each
 * recheck, it probes the environment on the IO dispatcher. From that one set of facts it builds
 * the list of readiness checks and the overall availability. Both values stay null until the first
 * probe returns, and both sections show a placeholder until then. The Start desktop button is
 * enabled only when availability is Ready. The diagnostics shortcut appears only when the runtime
 * gate blocks.
 */
package app.zendanix.ui.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.zendanix.gui.LinuxGuiProbe
import app.zendanix.gui.LinuxGuiRuntime
import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.system.FactState
import app.zendanix.ui.system.MidnightBanner
import app.zendanix.ui.system.MidnightFactRow
import app.zendanix.ui.system.MidnightFilledButton
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionDivider
import app.zendanix.ui.system.MidnightSectionLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Linux desktop readiness page. Live readiness facts, a status banner, the
 * button that opens the desktop screen once every gate is ready, and the
 * no-VNC stack statement.
 */
@Composable
fun LinuxGuiScreen(
    runtimeState: RuntimeState,
    onBack: () -> Unit,
    onOpenTerminal: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenDisplayTest: () -> Unit,
    onOpenDesktop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the context, so the same probe object is reused across recompositions and rechecks,
    // and is rebuilt only if the context changes.
    val probe = remember(context) { LinuxGuiProbe.forContext(context) }
    // A recheck never resets these to null, so the previous rows and banner stay visible until the
    // new probe's results replace them.
    var checks by remember { mutableStateOf<List<LinuxGuiRuntime.Check>?>(null) }
    var availability by remember { mutableStateOf<LinuxGuiRuntime.Availability?>(null) }
    // Serves only as an effect key. Going from 0 to 1 changes the key set, so Compose cancels any
    // running probe and launches a fresh one.
    var recheckNonce by remember { mutableIntStateOf(0) }

    // Re-probe on entry and when the runtime state changes or after an
    // explicit recheck; the probe itself is IO, so keep it off the main
    // dispatcher.
    LaunchedEffect(runtimeState, recheckNonce) {
        // If a key changes while this runs, the coroutine is cancelled and withContext throws on
        // return, so a stale result never reaches the assignments below.
        val facts = withContext(Dispatchers.IO) { probe.facts(runtimeState) }
        // Checks and availability come from the same facts, so the rows and the banner describe
        // the same snapshot.
        checks = LinuxGuiRuntime.checks(facts)
        availability = LinuxGuiRuntime.assess(facts)
    }

    MidnightPageScaffold(
        title = "Linux desktop",
        onBack = onBack,
        modifier = modifier,
    ) {
        // weight(1f) gives the scroll area the height left over in the scaffold's column, so the
        // page scrolls inside it rather than growing past the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(8.dp))

            // Copied to a local because a delegated state property cannot be smart-cast; the casts
            // below all read this one value.
            val currentAvailability = availability
            val blocked = currentAvailability as? LinuxGuiRuntime.Availability.Blocked
            val isReady = currentAvailability is LinuxGuiRuntime.Availability.Ready

            MidnightSectionLabel("State")
            Spacer(Modifier.height(6.dp))
            // The branches are checked in order: null first, then Ready, then Blocked. Any other
            // availability value draws nothing here.
            when {
                currentAvailability == null ->
                    MidnightNote(text = "Reading the environment…")
                currentAvailability is LinuxGuiRuntime.Availability.Ready -> MidnightBanner(
                    text = "Every prerequisite is in place. Starting opens the desktop " +
                        "session screen: Weston runs inside the existing Linux environment.",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    false,
                )
                // The banner text is the detail carried by the blocked availability, so the
                // message comes from the assessment and is not fixed here.
                blocked != null -> MidnightBanner(
                    text = blocked.detail,
                    modifier = Modifier.padding(horizontal = 20.dp),
                    false,
                )
            }

            Spacer(Modifier.height(14.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(12.dp))
            MidnightSectionLabel("Readiness")
            Spacer(Modifier.height(4.dp))
            val checkList = checks
            if (checkList == null) {
                MidnightNote(text = "Reading the environment…")
            } else {
                // One row per check, in list order; an empty list shows no rows and no
                // placeholder.
                checkList.forEach { check ->
                    MidnightFactRow(
                        label = check.label,
                        value = check.value,
                        state = when (check.state) {
                            LinuxGuiRuntime.CheckState.OK -> FactState.OK
                            LinuxGuiRuntime.CheckState.BLOCKED -> FactState.FAIL
                        },
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            MidnightNote(
                text = "Stack: Weston composing in the existing Debian + proot " +
                    "environment, XWayland for X11 applications, the display bridge " +
                    "mirroring frames onto this screen, with no VNC and no remote " +
                    "display.",
            )

            Spacer(Modifier.height(14.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(12.dp))
            MidnightSectionLabel("This build")
            Spacer(Modifier.height(4.dp))
            // States that nothing starts until Start desktop is pressed.
            MidnightNote(
                text = "This screen only reports readiness. Nothing starts until " +
                    "you press Start desktop, which opens the desktop screen; the " +
                    "terminal, the Linux environment and every running session are " +
                    "untouched by it.",
            )

            Spacer(Modifier.height(14.dp))
            MidnightSectionDivider()
            Spacer(Modifier.height(12.dp))
            MidnightSectionLabel("Surface self-test")
            Spacer(Modifier.height(4.dp))
            MidnightNote(
                text = "The self-test renders a generated pattern through the same " +
                    "Android Surface → EGL → GLES2 path a future in-app compositor " +
                    "presents through, and can mirror raw frames sent by a guest " +
                    "process. It is not the desktop and changes none of the gates above.",
            )
            Spacer(Modifier.height(10.dp))
            // Opens the display test whatever the readiness result, since the self-test does not
            // depend on the gates.
            MidnightQuietButton(
                text = "Open display bridge self-test",
                onClick = onOpenDisplayTest,
                modifier = Modifier.padding(horizontal = 20.dp),
            )

            Spacer(Modifier.height(18.dp))
            // isReady comes from this composition, so the click guard and the enabled flag always
            // agree; the guard also stops a click that arrives as the state changes.
            MidnightFilledButton(
                text = "Start desktop",
                // Disabled until every gate reports ready.
                onClick = { if (isReady) onOpenDesktop() },
                enabled = isReady,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Spacer(Modifier.height(10.dp))
            // Incrementing the nonce is the only effect of this button; the LaunchedEffect above
            // re-runs the probe with the same runtime state.
            MidnightQuietButton(
                text = "Check again",
                onClick = { recheckNonce++ },
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            Spacer(Modifier.height(10.dp))
            MidnightQuietButton(
                text = "Open Terminal",
                onClick = onOpenTerminal,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
            // Recovery path: the Linux GUI only runs inside the bootstrapped
            // environment, so when the runtime gate is shut the next stop is
            // the diagnostics screen.
            if (blocked?.gate == LinuxGuiRuntime.Gate.RUNTIME) {
                // blocked is null while the probe is pending or when availability is Ready, so
                // this button appears only after a probe has reported the runtime gate as blocked.
                Spacer(Modifier.height(10.dp))
                MidnightQuietButton(
                    text = "Install Linux environment",
                    onClick = onOpenDiagnostics,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
