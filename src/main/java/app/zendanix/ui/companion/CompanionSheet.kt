/*
 * Lays out the companion sheet and ties it to the view model, the shared web canvas and the
 * activity. Tabs, titles, failures and the settled height fraction come from the view model as
 * state; displayFraction is the height actually drawn, and the drag handler and SettleSnapper
 * share it with the drag, animation and job flags. Disposable effects hand CompanionWebHost a
 * listener and a file-chooser host and pause or resume pages with the lifecycle, each undone when
 * its key changes or the sheet leaves. A separate effect prepares and presents the selected tab's
 * page only while the sheet is raised.
 */
package app.zendanix.ui.companion

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zendanix.companion.CompanionBackAction
import app.zendanix.companion.CompanionHeights
import app.zendanix.companion.CompanionViewModel
import app.zendanix.companion.CompanionWebHost
import app.zendanix.ui.theme.TerminalTheme
import kotlinx.coroutines.Job

/**
 * The companion sheet over the terminal: a drag handle, the selected tab's page (the
 * [CompanionWebHost] canvas) or its failure banner, and the tab bar with close buttons and "+".
 * Dragging resizes it; Back goes back in the page, then lowers the sheet.
 */
@Composable
fun CompanionSheet(
    viewModel: CompanionViewModel,
    modifier: Modifier = Modifier,
    keyboardBottomInsetPx: Int = 0,
) {
    // Throws when no Activity can be found by unwrapping the context.
    val activity = LocalContext.current.findActivity()
    val tabs by viewModel.openTabs.collectAsStateWithLifecycle()
    val active by viewModel.activeTab.collectAsStateWithLifecycle()
    val definitions by viewModel.definitions.collectAsStateWithLifecycle()
    val titles by viewModel.pageTitles.collectAsStateWithLifecycle()
    val failures by viewModel.failures.collectAsStateWithLifecycle()
    // Kept as a State instead of a delegate so the snapper and the lifecycle observer read the
    // current value when they run, not the value captured at setup.
    val settled = viewModel.settledFraction.collectAsStateWithLifecycle()

    // Fraction of the container height given to the page area; at 0.5 with a 1600 px container the
    // page box is 800 px tall.
    val displayFraction = remember { mutableFloatStateOf(0f) }
    val snappedFirstSettled = remember { mutableStateOf(false) }
    val dragActive = remember { mutableStateOf(false) }
    val panelAnimating = remember { mutableStateOf(false) }
    val settleAnimJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // Built once and given the same state objects the drag handler writes, so both act on one
    // drawn height and one animation job.
    val snapper = remember {
        SettleSnapper(snappedFirstSettled, displayFraction, scope, dragActive, settled, panelAnimating, settleAnimJob)
    }
    // Runs again whenever the settled fraction changes or a drag starts or ends.
    LaunchedEffect(settled.value, dragActive.value) { snapper.snap() }
    val raised = CompanionHeights.isRaised(settled.value)
    // Runs again on each change of raised, with the matching flag passed in.
    DisposableEffect(raised) {
        TerminalFocusEffect(raised).update()
        NoopDispose()
    }

    // The object returned is what Compose runs when the view model changes or the sheet leaves
    // composition.
    DisposableEffect(viewModel) {
        CompanionWebHost.setListener(CompanionWebListener(viewModel))
        ClearListener()
    }
    // Holds the page's pending callback; it receives the picked Uri, or null when the picker is
    // cancelled, and is cleared so a later result cannot reach it.
    val chooserCallback = remember { mutableStateOf<((Uri?) -> Unit)?>(null) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        chooserCallback.value?.invoke(uri)
        chooserCallback.value = null
    }
    DisposableEffect(filePicker) {
        CompanionWebHost.setFileChooserHost(CompanionFileChooser(filePicker, chooserCallback))
        ClearFileChooserHost()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is made once per lifecycle owner; every page is paused on ON_PAUSE, and on
    // ON_RESUME the active one resumes only if the sheet is raised at that moment.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) CompanionWebHost.pauseAll()
            if (event == Lifecycle.Event.ON_RESUME && CompanionHeights.isRaised(settled.value)) CompanionWebHost.resumeActive()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserver(lifecycleOwner, observer)
    }
    // Enabled only while raised, so Back on a lowered sheet goes to the handlers beneath it.
    BackHandler(enabled = raised) {
        when (viewModel.backAction()) {
            CompanionBackAction.WEB_BACK -> viewModel.goBack()
            CompanionBackAction.COLLAPSE -> viewModel.settle(0f)
            CompanionBackAction.PASS_THROUGH -> Unit
        }
    }

    // The selected tab's WebView: prepared (a new tab starts at its URL) and shown on the canvas.
    val webViewFailed = remember { mutableStateOf(false) }
    // One canvas per activity, reused for every tab.
    val canvas = remember(activity) { CompanionWebHost.canvas(activity) }
    val activeFailure = active?.let { failures[it] }
    // Keyed on the tab, on raised and on whether a failure exists, so a retry that clears the
    // failure prepares the page again; with no tab, no URL or a lowered sheet it returns without
    // touching webViewFailed.
    LaunchedEffect(active, raised, activeFailure == null) {
        val id = active ?: return@LaunchedEffect
        if (!raised) return@LaunchedEffect
        val url = viewModel.urlFor(id) ?: return@LaunchedEffect
        val webView = CompanionWebHost.prepare(id, url, activity)
        // A null WebView marks the failure shown by the second banner below.
        webViewFailed.value = webView == null
        if (webView != null) CompanionWebHost.present(id, webView)
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val containerHeightPx = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(TerminalTheme.screenBg)) {
            // A thin strip that takes the drag; its gesture restarts whenever the container height
            // or the handler key changes.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .pointerInput(
                        containerHeightPx,
                        SheetDragHandler(
                            viewModel, displayFraction, containerHeightPx, { keyboardBottomInsetPx },
                            settleAnimJob, panelAnimating, dragActive,
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.width(36.dp).height(4.dp).background(TerminalTheme.textDim, RoundedCornerShape(2.dp)))
            }
            // For example, a fraction of 0.4 in a 2000 px container gives an 800 px box, converted
            // to dp for the height modifier.
            Box(Modifier.fillMaxWidth().height(with(density) { (displayFraction.floatValue * containerHeightPx).toDp() })) {
                // Later children of the Box draw on top, so a banner covers the canvas.
                AndroidView(factory = { canvas }, modifier = Modifier.fillMaxSize())
                // A page failure takes precedence; the WebView failure shows only while the sheet
                // is raised.
                when {
                    // Blank parts are dropped, so a failure with an empty hint shows just its body
                    // with no trailing newline.
                    activeFailure != null -> FailureBanner(
                        title = activeFailure.title,
                        body = listOf(activeFailure.body, activeFailure.hint).filter { it.isNotBlank() }.joinToString("\n"),
                        onReload = { active?.let(viewModel::retry) },
                    )
                    webViewFailed.value && raised -> FailureBanner(
                        title = "The web view couldn't start",
                        body = "Android System WebView ${CompanionWebHost.webViewVersion()}",
                        onReload = null,
                    )
                }
            }
            // A tab's label is its page title, else its definition name, else the raw id; the
            // callbacks are remembered per view model so the same instances survive recomposition.
            // Icons come from the tab's definition, using the light variant when the system is not
            // in dark theme.
            CompanionTabBar(
                tabs = tabs,
                active = active,
                label = { id -> titles[id] ?: definitions.firstOrNull { it.id == id }?.name ?: id },
                onSelect = remember(viewModel) { SelectTabAction(viewModel) },
                onClose = remember(viewModel) { CloseTabAction(viewModel) },
                onOpenDefault = remember(viewModel) { OpenDefaultAction(viewModel) },
                icon = { id ->
                    definitions.firstOrNull { it.id == id }
                        ?.let { CompanionTabIcons.get(it, activity.assets, !isSystemInDarkTheme()) }
                },
            )
        }
    }
}

/**
 * A horizontally scrolling row of tabs, with the active one highlighted and names cut to 120 dp
 * with an ellipsis, followed by a "+" button.
 */
@Composable
private fun CompanionTabBar(
    tabs: List<String>,
    active: String?,
    label: (String) -> String,
    onSelect: (String) -> Unit,
    onClose: (String) -> Unit,
    onOpenDefault: () -> Unit,
    icon: @Composable (String) -> android.graphics.Bitmap?,
) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        for (id in tabs) {
            val name = label(id)
            Row(
                Modifier
                    .padding(4.dp)
                    .background(
                        if (id == active) TerminalTheme.keyAlt else TerminalTheme.screenBg,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable { onSelect(id) }
                    .padding(start = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabs with no definition or no bitmap fall back to the generic globe icon.
                val bitmap = icon(id)
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), null, Modifier.size(16.dp))
                } else {
                    Icon(Icons.Outlined.Language, null, Modifier.size(16.dp), tint = TerminalTheme.textDim)
                }
                Text(
                    name,
                    color = TerminalTheme.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 6.dp).width(120.dp),
                )
                // Closing has its own button, apart from the row click that selects the tab.
                IconButton(onClick = { onClose(id) }) {
                    Icon(Icons.Filled.Close, contentDescription = "Close $name", tint = TerminalTheme.textDim)
                }
            }
        }
        IconButton(onClick = onOpenDefault) {
            Icon(Icons.Filled.Add, contentDescription = "Open companion", tint = TerminalTheme.accent)
        }
    }
}

/**
 * Fills the page box over the canvas; the Reload button appears only when onReload is given.
 */
@Composable
private fun FailureBanner(title: String, body: String, onReload: (() -> Unit)?) {
    Column(Modifier.fillMaxSize().background(TerminalTheme.screenBg).padding(20.dp)) {
        Text(title, color = TerminalTheme.danger)
        Text(body, color = TerminalTheme.textDim, modifier = Modifier.padding(top = 6.dp))
        if (onReload != null) TextButton(onClick = onReload) { Text("Reload", color = TerminalTheme.accent) }
    }
}

/**
 * Follows baseContext through any chain of wrappers until it reaches an Activity, and throws for
 * any other context.
 */
private tailrec fun Context.findActivity(): Activity = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> error("the companion sheet needs an activity")
}
