// Stand-in for the USB link to the P30 pinpad: bulk transfers of the UsbDeviceConnection go to and
// come from the attached FakeP30 (register with @Config(shadows = ...)).
package stubs.pinpad;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowP30UsbConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        FakeP30 p30 = FakeP30.attached;
        if (p30 == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            p30.write(buffer, length);
            return length;
        }
        int n = p30.read(buffer, length, timeout);
        if (n == 0) {
            // the read waited its timeout: let Robolectric's paused clock move on too
            SystemClock.sleep(timeout);
        }
        return n;
    }

    @Implementation
    protected void close() {
    }
}
