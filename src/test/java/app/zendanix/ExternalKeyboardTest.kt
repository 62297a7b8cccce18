package app.zendanix

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExternalKeyboardTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun attachedKeyboardShowsTheNoticeUntilItsDelay() {
        var attached = false
        val vm = ExternalKeyboardViewModel(ApplicationProvider.getApplicationContext<Application>()) { attached }
        compose.setContent { ExternalKeyboardNoticeHost(vm) }
        attached = true
        vm.inputDeviceListener.onInputDeviceAdded(7)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onNodeWithText("Hardware keyboard connected").assertExists()
        compose.mainClock.advanceTimeBy(4_600)
        compose.onNodeWithText("Hardware keyboard connected").assertDoesNotExist()
    }
}
