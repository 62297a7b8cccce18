package app.zendanix

import android.app.Application
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zendanix.keyboard.ExternalKeyboardDetector
import app.zendanix.keyboard.ExternalKeyboardNotice
import app.zendanix.keyboard.ExternalKeyboardScanner
import app.zendanix.keyboard.ExternalKeyboardVisibilityModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Watches input devices for a hardware keyboard ([ExternalKeyboardDetector] over
 * [ExternalKeyboardScanner]), raises its connect/disconnect notice and decides whether the
 * on-screen deck shows ([ExternalKeyboardVisibilityModel]) from the hardware, the user's
 * on-screen keyboard setting and manual requests.
 */
class ExternalKeyboardViewModel @JvmOverloads constructor(
    application: Application,
    queryConnected: () -> Boolean = { ExternalKeyboardScanner.hasExternalKeyboard(application) },
) : AndroidViewModel(application) {
    private val detector = ExternalKeyboardDetector(viewModelScope, queryConnected)
    private val visibility = ExternalKeyboardVisibilityModel()
    private val _showOnscreenKeyboard = MutableStateFlow(visibility.shouldShowOnscreenKeyboard)

    /** Whether the on-screen deck shows. */
    val showOnscreenKeyboard: StateFlow<Boolean> = _showOnscreenKeyboard.asStateFlow()

    /** Whether a hardware keyboard is attached (confirmed). */
    val connected: StateFlow<Boolean> = detector.connected

    /** The connect/disconnect notice, until dismissed. */
    val notice: StateFlow<ExternalKeyboardNotice?> = detector.notice

    private val inputManager = application.getSystemService(InputManager::class.java)

    internal val inputDeviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = detector.onInputDevicesChanged()
        override fun onInputDeviceRemoved(deviceId: Int) = detector.onInputDevicesChanged()
        override fun onInputDeviceChanged(deviceId: Int) = detector.onInputDevicesChanged()
    }

    init {
        inputManager?.registerInputDeviceListener(inputDeviceListener, Handler(Looper.getMainLooper()))
        viewModelScope.launch {
            detector.connected.collect { present ->
                visibility.onHardwareChanged(present)
                publish()
            }
        }
        detector.start()
    }

    fun dismissNotice() = detector.dismissNotice()

    /** The user's "on-screen keyboard" setting. */
    fun onUserPreferenceChanged(enabled: Boolean) {
        visibility.onUserPreferenceChanged(enabled)
        publish()
    }

    /** Shows or hides the deck by hand, until the next hardware or setting change. */
    fun requestShow(open: Boolean) {
        visibility.requestShow(open)
        publish()
    }

    /** A tap on the terminal canvas: reopens the deck unless a hardware keyboard is attached. */
    fun onCanvasTap(): Boolean = visibility.canvasTapReopen().also { publish() }

    private fun publish() {
        _showOnscreenKeyboard.value = visibility.shouldShowOnscreenKeyboard
    }

    override fun onCleared() {
        inputManager?.unregisterInputDeviceListener(inputDeviceListener)
        detector.stop()
    }
}
