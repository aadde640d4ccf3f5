package touchframe;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the host's USB transfers: Robolectric's own connection writes every bulk transfer
 * to one pipe and never answers a read. This one hands endpoint-1 writes to the TouchFrame that
 * was plugged in when the connection first moved data, and reads its replies from endpoint 0.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowFrameConnection extends ShadowUsbDeviceConnection {
    private TouchFrame frame;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (frame == null) {
            frame = TouchFrame.plugged;
        }
        if (frame == null || frame != TouchFrame.plugged) {
            // unplugged: nothing answers until the timeout
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return frame.read(buffer, offset, length, timeout);
        }
        frame.write(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
