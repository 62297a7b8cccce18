/*
 * Installs RuntimeManager from the served spec with a different expected sha256, then checks the
 * state, the last event and storage.
 */
package app.zendanix.runtime

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zendanix.stubs.StandInRuntime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeInstallTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun wrongSha256EndsFailedWithItsMessage() {
        val served = StandInRuntime.spec()
        // Sixty-four characters, the length of a hex SHA-256, so the failure comes from the
        // comparison rather than the format.
        val wrong = "0".repeat(64)
        runBlocking { RuntimeManager.installNow(app, served.copy(sha256 = wrong)) }

        assertEquals(RuntimeState.FAILED, RuntimeManager.state.value)
        val failed = RuntimeManager.lastEvent.value as RuntimeInstallEvent.Failed
        assertEquals(RuntimeState.FAILED, failed.state)
        assertEquals("sha256 mismatch: expected $wrong, got ${served.sha256}", failed.message)
        // The failed check leaves no rootfs folder behind.
        assertTrue(!RuntimeManager.storage(app).rootfsDir.exists())
    }
}
