package app.zendanix.ui.gui;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Robolectric's Process.killProcess only records the pid; a device's sends it SIGKILL. This one
 * sends it too, so the desktop's Stop (GuestDesktopSession.killTree) ends the guest's session tree
 * on this host as on a device.
 */
@Implements(Process.class)
public class ShadowKillingProcess extends ShadowProcess {
    @Implementation
    protected static void killProcess(int pid) {
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
    }
}
