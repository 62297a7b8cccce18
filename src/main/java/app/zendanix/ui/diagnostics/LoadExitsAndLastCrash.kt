package app.zendanix.ui.diagnostics

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zendanix.diagnostics.ExitRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the recent exit records and the last crash trace off the main thread. */
internal suspend fun loadExitsAndLastCrash(
    context: Context,
    exits: MutableState<List<ExitRecord>>,
    lastCrash: MutableState<String?>,
) = withContext(Dispatchers.IO) {
    // Both state writes happen on an IO thread, and this returns only after both are published.
    readExitsAndLastCrash(context, exits, lastCrash)
}
