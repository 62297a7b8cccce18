package app.zendanix.ui.diagnostics

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zendanix.diagnostics.CrashReporter
import app.zendanix.diagnostics.ExitReasons
import app.zendanix.diagnostics.ExitRecord

/** Read the recent exit records and most recent crash trace, then publish both. */
internal fun readExitsAndLastCrash(
    context: Context,
    exits: MutableState<List<ExitRecord>>,
    lastCrash: MutableState<String?>,
) {
    // Both reads run on the calling thread. loadExitsAndLastCrash runs this on Dispatchers.IO
    // instead.
    exits.value = ExitReasons.read(context, 6)
    lastCrash.value = CrashReporter.last(context)
}
