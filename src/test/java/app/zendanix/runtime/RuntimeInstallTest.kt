package app.zendanix.runtime

import android.app.Application
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import app.zendanix.stubs.GuestLauncherStandIn
import app.zendanix.stubs.LocalRegistryServer
import app.zendanix.stubs.StandInRootfs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RuntimeInstallTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = LocalRegistryServer()
    private val abis = Build.SUPPORTED_ABIS

    @Before
    fun arm64Device() {
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf(RuntimePin.REQUIRED_ABI))
    }

    @After
    fun stop() {
        server.close()
        RuntimeManager.spec = RuntimePin.spec
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", abis)
    }

    @Test
    fun installsServedTarballThenRunsGuestCommandInRootfs() {
        RuntimeManager.spec = server.serveRootfs(StandInRootfs.tarball())
        runBlocking { RuntimeManager.installNow(app) }

        assertEquals(RuntimeState.READY, RuntimeManager.state.value)
        assertEquals(listOf("/token", RuntimeManager.spec.url.substringAfter(server.url(""))), server.requests)
        val rootfs = RuntimeManager.storage(app).rootfsDir
        assertTrue(File(rootfs, "etc/os-release").readText().contains("trixie"))

        val libDir = GuestLauncherStandIn.install(app)
        val spec = RuntimeProcessLauncher.buildSessionSpec(
            nativeLibraryDir = libDir.absolutePath,
            rootfsDir = rootfs,
            filesDir = File(rootfs, "root"),
            prootTmpDir = File(app.cacheDir, "proot-tmp"),
            guestCommand = listOf("/bin/sh", "-c", "echo hello; pwd"),
            packageCacheDir = File(app.cacheDir, "apt"),
            sysDataBinds = emptyList(),
            initialCwd = "/root",
            engine = GuestEngine.PROOT,
        )
        val process = RuntimeProcessLauncher.processBuilder(spec).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readLines()
        assertEquals(0, process.waitFor())
        assertEquals(listOf("hello", File(rootfs, "root").canonicalPath), out)
    }

    @Test
    fun wrongSha256EndsFailedWithItsMessage() {
        val served = server.serveRootfs(StandInRootfs.tarball())
        val wrong = "0".repeat(64)
        runBlocking { RuntimeManager.installNow(app, served.copy(sha256 = wrong)) }

        assertEquals(RuntimeState.FAILED, RuntimeManager.state.value)
        val failed = RuntimeManager.lastEvent.value as RuntimeInstallEvent.Failed
        assertEquals(RuntimeState.FAILED, failed.state)
        assertEquals("sha256 mismatch: expected $wrong, got ${served.sha256}", failed.message)
        assertTrue(!RuntimeManager.storage(app).rootfsDir.exists())
    }
}
