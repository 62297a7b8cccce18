/*
 * With StandInRuntime READY, PackageGateway.commandPaths resolves command names in the guest to a
 * map from name to path.
 */
package app.zendanix.packages

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.zendanix.runtime.RuntimeState
import app.zendanix.stubs.StandInRuntime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageGatewayTest {
    @Test
    fun commandPathsRunAsOneGuestLoginShellProbe() {
        val app: Application = ApplicationProvider.getApplicationContext()
        assertEquals(RuntimeState.READY, StandInRuntime.installReady(app))

        val paths = runBlocking { PackageGateway.commandPaths(listOf("sh", "no-such-command-zx", "bad name;")) }

        // Unknown and malformed names, such as one holding a space and a semicolon, are left out
        // of the map instead of failing the call.
        assertEquals(setOf("sh"), paths.keys)
        assertTrue(paths.getValue("sh"), paths.getValue("sh").endsWith("/sh"))
    }
}
