package app.zendanix.ui.diagnostics

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.diagnostics.ExitRecord
import app.zendanix.diagnostics.PhantomProcessGuard
import app.zendanix.packages.PackageEnvironmentReport
import app.zendanix.runtime.RuntimeDiagnostics
import app.zendanix.runtime.RuntimeInstallEvent
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.system.FactState
import app.zendanix.ui.system.MidnightFactRow
import app.zendanix.ui.system.MidnightNote
import app.zendanix.ui.system.MidnightPageScaffold
import app.zendanix.ui.system.MidnightQuietButton
import app.zendanix.ui.system.MidnightSectionLabel
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.storage.RuntimeFacts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The root's "diagnostics" screen: the runtime's state and storage with install, repair and
 * remove; the package environment check; the phantom-process warning and its fix; the last crash
 * report and the recent process exits.
 */
@Composable
fun DiagnosticsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val runtimeState by RuntimeManager.state.collectAsStateWithLifecycle()
    val lastEvent by RuntimeManager.lastEvent.collectAsStateWithLifecycle()
    val storage = remember { RuntimeManager.storage(context) }
    val facts by produceState<RuntimeFacts?>(null, runtimeState) {
        value = withContext(Dispatchers.IO) { collectRuntimeStorageFacts(storage) }
    }
    val phantom = remember { PhantomProcessGuard.resolve(context.contentResolver, Build.VERSION.SDK_INT) }
    val exits = remember { mutableStateOf<List<ExitRecord>>(emptyList()) }
    val lastCrash = remember { mutableStateOf<String?>(null) }
    val pkgError = remember { mutableStateOf<String?>(null) }
    val pkgChecking = remember { mutableStateOf(false) }
    val pkgReport = remember { mutableStateOf<PackageEnvironmentReport?>(null) }
    LaunchedEffect(Unit) { loadExitsAndLastCrash(context, exits, lastCrash) }

    MidnightPageScaffold(title = "Diagnostics", onBack = onBack, modifier = modifier) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            MidnightSectionLabel("Linux runtime")
            MidnightFactRow(
                "State",
                runtimeState.name,
                detail = (lastEvent as? RuntimeInstallEvent.Failed)?.message,
                state = when (runtimeState) {
                    RuntimeState.READY -> FactState.OK
                    RuntimeState.FAILED, RuntimeState.REPAIR_REQUIRED, RuntimeState.UNSUPPORTED_ABI -> FactState.FAIL
                    else -> FactState.NEUTRAL
                },
            )
            facts?.let { f ->
                MidnightFactRow(
                    "Storage",
                    if (f.present) "${f.bytes?.let(RuntimeDiagnostics::formatBytes) ?: "?"} · ${f.fileCount ?: "?"} files" else "not installed",
                    detail = if (f.truncated) "Too many files to count them all." else null,
                )
            }
            MidnightFactRow("Folder", storage.runtimeDir.path)
            val busy = runtimeState in setOf(RuntimeState.DOWNLOADING, RuntimeState.VERIFYING, RuntimeState.EXTRACTING, RuntimeState.CONFIGURING)
            Row(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!storage.isInstalled) MidnightQuietButton("Install", { RuntimeManager.install(context) }, enabled = !busy)
                MidnightQuietButton("Repair", { RuntimeManager.repair(context) }, enabled = !busy)
                MidnightQuietButton("Remove", { RuntimeManager.remove(context) }, enabled = !busy, danger = true)
            }

            MidnightSectionLabel("Packages")
            pkgReport.value?.let { report ->
                MidnightFactRow("apt", if (report.aptPresent) "present" else "missing", state = if (report.aptPresent) FactState.OK else FactState.FAIL)
                MidnightFactRow("Indexes", if (report.indexesPresent) "present" else "not fetched yet")
                MidnightFactRow("Guest shell", report.guestShell ?: "not run")
                report.problem?.let { MidnightNote(it, color = TerminalTheme.danger) }
            }
            pkgError.value?.let { MidnightFactRow("Check", it, state = FactState.FAIL) }
            MidnightQuietButton(
                if (pkgChecking.value) "Checking…" else "Check packages",
                {
                    pkgChecking.value = true
                    pkgError.value = null
                    scope.launch { checkPackageEnvironment(pkgError, pkgChecking, pkgReport) }
                },
                Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                enabled = !pkgChecking.value,
            )

            MidnightSectionLabel("Background processes")
            MidnightFactRow(
                "Phantom process killing",
                phantom.label,
                detail = phantom.guidance.ifEmpty { null },
                state = if (phantom.ok == false) FactState.FAIL else FactState.OK,
            )

            MidnightSectionLabel("Last crash")
            MidnightNote(lastCrash.value ?: "No crash recorded.")
            Spacer(Modifier.height(8.dp))
            MidnightSectionLabel("Recent exits")
            if (exits.value.isEmpty()) MidnightNote("No exit records.")
            val stamp = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }
            exits.value.forEach { exit ->
                MidnightFactRow(stamp.format(Date(exit.atMs)), exit.reasonName, detail = exit.description)
            }
        }
    }
}
