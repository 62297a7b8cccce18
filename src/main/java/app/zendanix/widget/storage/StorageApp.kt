/*
 * Builds the Storage card. It measures the Linux runtime, the package cache, the share staging
 * folder and, when Linux is READY, the guest's dev caches, then lists each with its size and a
 * clear action where the category allows one. Measuring runs on the IO dispatcher inside a
 * LaunchedEffect that writes one StorageSnapshot into StorageState. Clearing runs in the
 * composition's coroutine scope, tracks its progress in ClearState and bumps refreshTick, which
 * restarts the effect so the sizes are taken again.
 */
package app.zendanix.widget.storage

import android.os.StatFs
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zendanix.packages.PackageGateway
import app.zendanix.runtime.RuntimeDiagnostics
import app.zendanix.runtime.RuntimeManager
import app.zendanix.runtime.RuntimeState
import app.zendanix.ui.home.HomeTokens
import app.zendanix.ui.theme.TerminalTheme
import app.zendanix.widget.HomeAppContext
import app.zendanix.widget.HomeAppSpec
import app.zendanix.widget.HomeApplication
import app.zendanix.widget.IconAction
import app.zendanix.widget.SectionLabel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Storage: what the Linux runtime, the package cache, share staging and the guest's dev caches
 * take on this device, and clearing the categories that can be cleared.
 */
object StorageApp : HomeApplication() {
    /**
     * Used both as the spec id and as the key of this card's state in the store.
     */
    const val ID = "storage"

    override val spec = HomeAppSpec(ID, "Storage", "What Linux and its caches take on this device; clear what can be cleared")

    @Composable
    override fun Content(context: HomeAppContext) {
        val appContext = LocalContext.current.applicationContext
        // remember keeps this lookup to the first composition; the factory supplies a StorageState
        // with its own GuestCacheProbe when the store needs to build one.
        val state = remember { context.stateStore.forApp(ID) { StorageState(GuestCacheProbe()) } }
        val scope = rememberCoroutineScope()
        val storage = remember { RuntimeManager.storage(appContext) }
        val packageCache = remember { File(storage.runtimeDir, "apt-archives") }
        val staging = remember { File(appContext.cacheDir, "share") }

        // Measured on entry, on each refresh and when the runtime changes state.
        LaunchedEffect(state.refreshTick, context.runtimeState) {
            state.measuring = true
            // All file walks and the guest probe run off the main thread. The guest is measured
            // only when the runtime is READY and is otherwise recorded as Unavailable.
            val snapshot = withContext(Dispatchers.IO) {
                val runtime = RuntimeFacts.collect(storage)
                val cache = CategoryScan.size(packageCache)
                val share = CategoryScan.size(staging)
                StorageSnapshot(
                    runtime = runtime,
                    packageCache = cache,
                    staging = share,
                    guest = if (context.runtimeState == RuntimeState.READY) state.probe.measure(appContext) else GuestCaches.Unavailable,
                    freeBytes = runCatching { StatFs(appContext.filesDir.path).availableBytes }.getOrNull(),
                    hostTruncated = runtime.truncated || cache.truncated || share.truncated,
                    scannedAtMillis = System.currentTimeMillis(),
                )
            }
            // The previous snapshot stays on screen until this complete one replaces it; resetting
            // measuring brings back the refresh button.
            state.ui = StorageUi.Ready(snapshot)
            state.measuring = false
        }

        // Only the package cache and share staging map to a folder; any other category returns
        // before touching clearState. A second request while a clear is running is ignored, so at
        // most one deletion is in flight.
        fun clear(category: StorageCategory) {
            val dir = when (category) {
                StorageCategory.PACKAGE_CACHE -> PackageGateway.packageCacheDir(storage)
                StorageCategory.SHARE_STAGING -> staging
                else -> return
            }
            if (state.clearState is ClearState.Clearing) return
            state.clearState = ClearState.Clearing(category)
            scope.launch {
                // The size is taken before deleting and is reported as freed only when the folder
                // ends up empty. A cache of 41,943,040 bytes gives Done with those bytes, and any
                // leftover files give Failed instead.
                val before = withContext(Dispatchers.IO) { CategoryScan.size(dir).bytes }
                val ok = withContext(Dispatchers.IO) { CategoryScan.clear(dir) }
                state.clearState = if (ok) ClearState.Done(category, before) else ClearState.Failed(category, "some files could not be removed")
                // Bumping the tick restarts the measuring effect so the rows show the new sizes.
                state.refreshTick++
            }
        }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The layout decides whether the header shows free space and whether the roomy button
            // row appears.
            val layout = StorageLayout.from(maxWidth.value, maxHeight.value)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 48.dp)) {
                    val ready = state.ui as? StorageUi.Ready
                    // Free space appears in the header only when the layout allows it and StatFs
                    // returned a value; a failed StatFs reads as plain STORAGE.
                    SectionLabel(
                        if (layout.showsStatusHeader && ready?.snapshot?.freeBytes != null) {
                            "STORAGE · ${RuntimeDiagnostics.formatBytes(ready.snapshot.freeBytes)} FREE"
                        } else {
                            "STORAGE"
                        },
                    )
                    Spacer(Modifier.weight(1f))
                    // Hidden while measuring, so a tap cannot restart the effect in the middle of
                    // a walk.
                    if (!state.measuring) IconAction(Icons.Outlined.Refresh, "Measure again", { state.refreshTick++ })
                }
                when (val ui = state.ui) {
                    StorageUi.Measuring -> Line("Measuring…")
                    is StorageUi.Ready -> {
                        val s = ui.snapshot
                        // Runtime bytes count only when the runtime is present. Otherwise the row
                        // reads "not installed" and, having no bytes, offers no clear.
                        CategoryRow(StorageCategory.RUNTIME, if (s.runtime.present) s.runtime.bytes else null, "not installed", state.clearState, ::clear)
                        CategoryRow(StorageCategory.PACKAGE_CACHE, s.packageCache.bytes, null, state.clearState, ::clear)
                        CategoryRow(StorageCategory.SHARE_STAGING, s.staging.bytes, null, state.clearState, ::clear)
                        when (val guest = s.guest) {
                            // NotProbed and Unavailable read the same, with buttons to diagnostics
                            // and to the Linux shell.
                            GuestCaches.Unavailable, GuestCaches.NotProbed -> {
                                CategoryRow(StorageCategory.GUEST_CACHES, null, "Linux isn't ready", state.clearState, ::clear)
                                Row {
                                    TextButton(onClick = { context.nav.openDiagnostics() }, content = ComposableSingletonsStorageAppKt.diagnosticsLabel)
                                    TextButton(onClick = { context.nav.openLinuxShell() }, content = ComposableSingletonsStorageAppKt.openLinuxLabel)
                                }
                            }
                            is GuestCaches.Failed -> CategoryRow(StorageCategory.GUEST_CACHES, null, guest.reason, state.clearState, ::clear)
                            is GuestCaches.Sizes -> {
                                // The total sums the entries' kilobytes, counts unknown ones as
                                // zero and converts to bytes. For example, 300 KB plus an unknown
                                // entry gives 307,200 bytes, while that entry's own line shows
                                // "?".
                                CategoryRow(StorageCategory.GUEST_CACHES, guest.entries.sumOf { it.kilobytes ?: 0L } * 1024, null, state.clearState, ::clear)
                                guest.entries.forEach { entry ->
                                    Line("  ${guestCacheLabel(entry.name)}  ${entry.kilobytes?.let { RuntimeDiagnostics.formatBytes(it * 1024) } ?: "?"}")
                                }
                            }
                        }
                        // Set when any of the three host walks stopped at CategoryScan.MAX_FILES,
                        // so those sizes are lower bounds.
                        if (s.hostTruncated) Line("Some folders hold too many files to count them all.")
                        // The last clear result stays until the next clear starts; Idle and
                        // Clearing show nothing here.
                        when (val c = state.clearState) {
                            is ClearState.Done -> Line("${c.category.label}: ${RuntimeDiagnostics.formatBytes(c.freedBytes)} freed")
                            is ClearState.Failed -> Line("${c.category.label}: ${c.reason}")
                            else -> Unit
                        }
                        if (layout == StorageLayout.ROOMY && s.guest is GuestCaches.Sizes) {
                            Row {
                                TextButton(onClick = { context.nav.openDiagnostics() }, content = ComposableSingletonsStorageAppKt.diagnosticsLabelRoomy)
                                TextButton(onClick = { context.nav.openLinuxShell() }, content = ComposableSingletonsStorageAppKt.openLinuxLabelRoomy)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One category line: its label, its size or else the note, and a clear link when the category is
 * clearable and has more than zero bytes, with a null size counting as zero. While any clear is
 * running, every link dims and stops taking taps, and only the row being cleared reads CLEARING.
 */
@Composable
private fun CategoryRow(
    category: StorageCategory,
    bytes: Long?,
    note: String?,
    clearState: ClearState,
    onClear: (StorageCategory) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(category.label, color = HomeTokens.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(
            bytes?.let { RuntimeDiagnostics.formatBytes(it) } ?: note.orEmpty(),
            color = HomeTokens.textDim,
            fontSize = 12.sp,
            fontFamily = TerminalTheme.mono,
        )
        if (category.clearable && (bytes ?: 0L) > 0L) {
            val busy = clearState is ClearState.Clearing
            Text(
                if (busy && (clearState as ClearState.Clearing).category == category) "CLEARING" else "CLEAR",
                color = if (busy) HomeTokens.textDim else HomeTokens.accent,
                fontSize = 11.sp,
                fontFamily = TerminalTheme.mono,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .then(if (busy) Modifier else Modifier.clickableLabel(category.label) { onClear(category) }),
            )
        }
    }
}

/**
 * Gives accessibility services a "Clear <label>" action name.
 */
private fun Modifier.clickableLabel(label: String, onClick: () -> Unit): Modifier =
    clickable(onClickLabel = "Clear $label", onClick = onClick)

/**
 * Dim 12 sp status line shared by the card.
 */
@Composable
private fun Line(text: String) {
    Text(text, color = HomeTokens.textDim, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
}
