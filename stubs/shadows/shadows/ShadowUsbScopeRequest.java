/*
 * Each request keeps its connection's shadow, its endpoint and the buffer of its last queue call.
 * The waiting flag, read and set under the instance lock, lets only the first of a peer transfer,
 * a cancel or a close complete the request, so the real request goes once onto the connection's
 * queue.
 */
package shadows;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

import scopes.UsbScopePeer;

/**
 * Stand-in for the USB host stack behind UsbRequest (Robolectric shadow): a queued IN request
 * waits at the device's peer (scopes.UsbScopePeer) for the endpoint's next transfer, then
 * completes on its connection (ShadowUsbScopeConnection.requestWait). As on a device, the
 * deprecated queue(buffer, length) fills the buffer's array from index 0 and leaves its position
 * at the length read; cancel and close complete a waiting request with nothing read.
 */
@Implements(UsbRequest.class)
public class ShadowUsbScopeRequest {

    @RealObject
    private UsbRequest real;
    private ShadowUsbScopeConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;
    private int length;
    private boolean fromStart;
    private boolean waiting;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return this.connection.peer() != null;
    }

    public int getEndpointAddress() {
        return endpoint.getAddress();
    }

    public synchronized boolean isWaiting() {
        return waiting;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        return queue(buffer, length, true);
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining(), false);
    }

    private boolean queue(ByteBuffer buffer, int length, boolean fromStart) {
        UsbScopePeer peer = connection == null ? null : connection.peer();
        if (peer == null) return false;
        synchronized (this) {
            this.buffer = buffer;
            this.length = length;
            this.fromStart = fromStart;
            waiting = true;
        }
        peer.queue(this);
        return true;
    }

    /** Ends the request with the transfer data (up to the queued length), or with none. */
    public void complete(byte[] data) {
        synchronized (this) {
            if (!waiting) return;
            waiting = false;
            int count = data == null ? 0 : Math.min(data.length, length);
            if (fromStart) {
                if (count > 0) System.arraycopy(data, 0, buffer.array(), buffer.arrayOffset(), count);
                buffer.position(count);
            } else if (count > 0) {
                buffer.put(data, 0, count);
            }
        }
        connection.complete(real);
    }

    @Implementation
    protected boolean cancel() {
        UsbScopePeer peer = connection == null ? null : connection.peer();
        if (peer != null) peer.cancel(this);
        complete(null);
        return true;
    }

    @Implementation
    protected void close() {
        cancel();
    }
}
