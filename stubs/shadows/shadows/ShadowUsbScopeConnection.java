/*
 * Every call first asks peer(), which gives null after close, so a closed connection answers as a
 * missing device does; requests that ShadowUsbScopeRequest completes wait in a queue that both
 * requestWait calls drain.
 */
package shadows;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scopes.UsbScopePeer;

/**
 * Stand-in for the USB host stack behind UsbDeviceConnection (Robolectric shadow): the connection
 * talks to the device's peer (scopes.UsbScopePeer) for its raw descriptors and control transfers,
 * and requestWait blocks until one of its queued requests (ShadowUsbScopeRequest) completes. A
 * device with no peer answers nothing.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbScopeConnection {

    private UsbDevice device;
    private final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        this.device = device;
    }

    UsbScopePeer peer() {
        return closed || device == null ? null : UsbScopePeer.find(device);
    }

    void complete(UsbRequest request) {
        completed.add(request);
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbScopePeer peer = peer();
        return peer == null ? null : peer.descriptors();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        UsbScopePeer peer = peer();
        if (peer != null) peer.claimed();
        return peer != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        UsbScopePeer peer = peer();
        if (peer != null && usbInterface != null) peer.released(usbInterface.getId());
        return peer != null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        UsbScopePeer peer = peer();
        // The timeout argument is ignored here, unlike Android, where the transfer gives up after
        // that many milliseconds.
        return peer == null ? -1 : peer.control(requestType, request, value, index, buffer, length);
    }

    /** The next completed request; null once the connection is closed or the device gone. */
    @Implementation
    protected UsbRequest requestWait() {
        try {
            while (peer() != null) {
                UsbRequest request = completed.poll(100, TimeUnit.MILLISECONDS);
                if (request != null) return request;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        try {
            UsbRequest request = closed ? null : completed.poll(timeout, TimeUnit.MILLISECONDS);
            if (request == null && !closed) throw new TimeoutException();
            return request;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
