package app.zendanix

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (coroutines resume there) until [condition] holds, then lets Compose settle. */
fun ComposeTestRule.loopUntil(seconds: Int, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s:\n" + onRoot().printToString() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    waitForIdle()
}
