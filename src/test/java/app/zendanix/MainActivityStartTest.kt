package app.zendanix

import app.zendanix.ui.brand.BootGate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /** The start settles in bounded looper time and its boot intro lifts onto the licence gate's welcome. */
    @Test
    fun bootIntroLiftsOntoTheGateWelcome() {
        BootGate.played = false
        // Frames come as the clock advances; the aurora asks for one on every frame.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            repeat(10) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
            val texts = screenTexts(controller.get().window.decorView)
            assertTrue(BootGate.played)
            assertFalse("[ZendaNix]" in texts)
            assertTrue("Continue with Google" in texts)
        }
    }
}
