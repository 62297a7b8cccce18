/*
 * Shows the terminal sessions held by TerminalViewModel. The screen has a scrolling tab row, a
 * banner while a launch error is set, the selected session's TerminalView hosted through
 * AndroidView, and the keyboard hosts below it. State comes in from the sessions, selectedId and
 * launchError flows. Tab taps, closes and dismissals go back out through callback objects
 * remembered per view model. SessionView ties the hosted view to two process-wide slots,
 * KeyboardInputRouter.terminalTarget and TerminalSessionManager.onScreenUpdateListener, and a
 * holder array lets listeners created outside the factory reach the view.
 */
package app.zendanix.ui.terminal

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zendanix.CloseSessionRef
import app.zendanix.DismissLaunchErrorRef
import app.zendanix.ExternalKeyboardNoticeHost
import app.zendanix.ExternalKeyboardViewModel
import app.zendanix.TerminalKeyboardHost
import app.zendanix.TerminalSelectRef
import app.zendanix.TerminalViewModel
import app.zendanix.keyboard.KeyboardInputRouter
import app.zendanix.terminal.TerminalPalette
import app.zendanix.terminal.TerminalSessionManager
import com.termux.view.TerminalView

/**
 * The terminal: a tab per session, the selected session's screen, and the banner that says why a
 * session could not start.
 */
@Composable
fun TerminalScreen(
    viewModel: TerminalViewModel,
    defaultFontSize: Int,
    modifier: Modifier = Modifier,
    onscreenKeyboardEnabled: Boolean = true,
    keyboardViewModel: ExternalKeyboardViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedId.collectAsStateWithLifecycle()
    val launchError by viewModel.launchError.collectAsStateWithLifecycle()
    // These are keyed on viewModel, so the same callback objects survive recomposition and are
    // rebuilt only for a different view model.
    val onSelect = remember(viewModel) { TerminalSelectRef(viewModel) }
    val onClose = remember(viewModel) { CloseSessionRef(viewModel) }
    val onDismiss = remember(viewModel) { DismissLaunchErrorRef(viewModel) }

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // One list for count, keys and content: the item lambdas must not read a newer state.
            val tabs = sessions
            // A key falls back to the index when keyAt gives null, and keys must be unique within
            // a LazyRow.
            val keyAt = ItemKeyAt({ (it as TerminalSessionManager.SessionEntry).id }, tabs)
            val tabItem = SessionTabItem(tabs, selectedId, onSelect, onClose)
            LazyRow(Modifier.weight(1f)) {
                // NullContentType gives every tab the same null content type, so the composition
                // of any tab can be reused for another.
                items(
                    count = tabs.size,
                    key = { index -> keyAt(index) ?: index },
                    contentType = ContentTypeAt(NullContentType, tabs),
                ) { index -> tabItem(this, index) }
            }
            TextButton(
                onClick = { viewModel.openLinuxShell {} },
                content = ComposableSingletonsTerminalScreenKt.newSessionLabel,
            )
        }
        // The banner exists only while launchError is non-null.
        launchError?.let { message ->
            LaunchErrorBanner(message) { onDismiss() }
        }
        // If selectedId matches no session, for example when none are open, no terminal view is
        // composed and the keyboard hosts sit right under the tabs.
        val selected = sessions.firstOrNull { it.id == selectedId }
        if (selected != null) {
            // Weight 1f gives the terminal all the height not used by the tabs, banner and
            // keyboard hosts. Taps that are not on a link go to keyboardViewModel.onCanvasTap.
            SessionView(selected, defaultFontSize, Modifier.weight(1f).fillMaxWidth(), keyboardViewModel::onCanvasTap)
        }
        ExternalKeyboardNoticeHost(keyboardViewModel)
        TerminalKeyboardHost(keyboardViewModel, onscreenKeyboardEnabled)
    }
}

/** One session tab: its label, selected or not, with a close button. */
@Composable
internal fun SessionTab(
    entry: TerminalSessionManager.SessionEntry,
    selected: Boolean,
    onSelect: (Long) -> Unit,
    onClose: (Long) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The outer 4dp padding comes before the background, which leaves a gap between tabs. The
    // start padding inside the clickable insets the label but leaves the close button flush at the
    // end. The test tag is built from the session id.
    Row(
        Modifier
            .padding(4.dp)
            .background(if (selected) colors.primaryContainer else colors.surfaceVariant)
            .clickable { onSelect(entry.id) }
            .padding(start = 12.dp)
            .testTag("session-tab-${entry.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A finished session keeps its tab, marked with "(ended)" after the label.
        Text(
            if (entry.isFinished) "${entry.displayLabel} (ended)" else entry.displayLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
        )
        // The close button is its own click target, so tapping it closes the session without also
        // selecting the tab.
        IconButton(onClick = { onClose(entry.id) }) {
            Icon(Icons.Filled.Close, contentDescription = "Close ${entry.displayLabel}")
        }
    }
}

@Composable
private fun LaunchErrorBanner(message: String, onDismiss: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets a long message wrap while the Dismiss button stays visible at the
            // end.
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}

/** The selected session's screen, redrawn on its updates; a tap on a URL opens it. */
@SuppressLint("ClickableViewAccessibility")
@Composable
private fun SessionView(
    entry: TerminalSessionManager.SessionEntry,
    fontSize: Int,
    modifier: Modifier,
    onCanvasTap: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A one-slot array remembered across recompositions. The factory fills it, and the
    // screen-update listener and resume observer, created outside the factory, reach the view
    // through it with a null check.
    val holder = remember { arrayOfNulls<TerminalView>(1) }
    AndroidView(
        factory = { context ->
            TerminalView(context).also { view ->
                holder[0] = view
                // Each newly created view becomes the keyboard input target.
                KeyboardInputRouter.terminalTarget = view
                val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        val url = TerminalLinkTap.urlAt(view, e)
                        // A tap on a URL opens it, and runCatching swallows any failure from
                        // openUri. Any other tap focuses the view and reports a canvas tap. The
                        // method returns true only for URL taps.
                        if (url != null) runCatching { uriHandler.openUri(url) } else { view.requestFocus(); onCanvasTap() }
                        return url != null
                    }
                })
                // The detector's result is the listener's result, so events it does not report as
                // handled still reach TerminalView's own touch handling.
                view.setOnTouchListener { _, event -> taps.onTouchEvent(event) }
            }
        },
        update = { view ->
            view.setColors(TerminalPalette.background, TerminalPalette.foreground, TerminalPalette.cursor)
            view.setTextSize(fontSize)
            view.attachSession(entry.terminal)
        },
        modifier = modifier.testTag("terminal-view"),
    )
    // Keyed on Unit, the returned disposable runs once, when SessionView leaves the composition.
    DisposableEffect(Unit) { TerminalTargetDisposable() }
    // Keyed on entry.id: switching sessions disposes the old effect and installs a listener
    // filtered to the new id.
    DisposableEffect(entry.id) {
        // The manager holds a single listener, so this assignment replaces any earlier one.
        // Updates for other sessions are ignored, and only the shown view redraws.
        TerminalSessionManager.onScreenUpdateListener = { id -> if (id == entry.id) holder[0]?.onScreenUpdated() }
        ScreenListenerDisposable()
    }
    DisposableEffect(lifecycleOwner) {
        // On each ON_RESUME the terminal takes focus again, so input goes back to it when the
        // screen returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) holder[0]?.requestFocus()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is rebuilt when the lifecycle owner changes, and the disposable's dispose
        // step runs then or when SessionView leaves the composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
}
