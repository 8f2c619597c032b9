/*
 * Stand-in for a USB inspection scope on the bus: the device side of a UVC camera with a trigger
 * button. The host side is the USB host stack's stand-in (shadows.ShadowUsbScopeConnection and
 * ShadowUsbScopeRequest).
 */
package scopes;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import shadows.ShadowUsbScopeRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * A scope with three interfaces: 0 video control, 1 video streaming (bulk IN endpoint 0x81, one
 * uncompressed YUY2 format with one frame size) and 2 HID (interrupt IN endpoint 0x82, the trigger
 * button). It answers the UVC probe and commit requests (UVC 1.1 §4.3.1.1) of interface 1; once a
 * format is committed and until the interface is released, it sends the picture shown every
 * 100 ms as bulk payloads with a 2-byte payload header (FID toggled per frame, EOF on the last).
 * A button press is a 4-byte report with byte 3 = 1, followed by a release report (byte 3 = 0).
 */
public final class UsbScopePeer {

    private static final int STREAM_ENDPOINT = 0x81;
    private static final int BUTTON_ENDPOINT = 0x82;
    private static final int PAYLOAD_SIZE = 16 * 1024;
    private static final Map<String, UsbScopePeer> peers = new HashMap<>();

    public final UsbDevice device;
    private final int width;
    private final int height;
    private final Map<Integer, Deque<byte[]>> transfers = new HashMap<>();
    private final Map<Integer, Deque<ShadowUsbScopeRequest>> requests = new HashMap<>();
    private byte[] probe = new byte[26];
    private boolean streaming;
    private int frameId;
    private volatile int[] picture;
    private volatile int claims;
    private Thread camera;

    public UsbScopePeer(String name, int vendorId, int productId, int width, int height) {
        this.width = width;
        this.height = height;
        UsbInterface control = new UsbInterface(0, 0, null, 0x0E, 0x01, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface stream = new UsbInterface(1, 0, null, 0x0E, 0x02, 0);
        stream.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(STREAM_ENDPOINT, 0x02, 512, 0)});
        UsbInterface button = new UsbInterface(2, 0, null, 0x03, 0, 0);
        button.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(BUTTON_ENDPOINT, 0x03, 4, 10)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{control, stream, button});
        device = new UsbDevice.Builder(name, vendorId, productId, 0xEF, 0x02, 0x01, "Scope", "Scope",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    public static synchronized UsbScopePeer find(UsbDevice device) {
        return peers.get(device.getDeviceName());
    }

    /** Plugs the scope in, with the app's permission to use it, and starts its camera. */
    public UsbScopePeer attach() {
        synchronized (UsbScopePeer.class) {
            peers.put(device.getDeviceName(), this);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        camera = new Thread(this::runCamera, "UsbScopePeer");
        camera.setDaemon(true);
        camera.start();
        return this;
    }

    /** Pulls the scope out: the system forgets it and tells the apps (USB_DEVICE_DETACHED). */
    public void unplug() {
        synchronized (UsbScopePeer.class) {
            peers.remove(device.getDeviceName());
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        camera.interrupt();
        synchronized (this) {
            streaming = false;
            for (Deque<ShadowUsbScopeRequest> waiting : requests.values()) {
                for (ShadowUsbScopeRequest request : waiting) request.complete(null);
                waiting.clear();
            }
        }
    }

    /** The picture the camera sends from now on: width × height ARGB pixels. */
    public void show(int[] argb) {
        picture = argb;
    }

    public synchronized void pressButton() {
        send(BUTTON_ENDPOINT, new byte[]{0, 0, 0, 1});
        send(BUTTON_ENDPOINT, new byte[]{0, 0, 0, 0});
    }

    /** How often the host has claimed one of the interfaces. */
    public int claims() {
        return claims;
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    public byte[] descriptors() {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        bytes(d, 18, 0x01, 0x00, 0x02, 0xEF, 0x02, 0x01, 64);
        le16(d, device.getVendorId());
        le16(d, device.getProductId());
        bytes(d, 0x00, 0x01, 0, 0, 0, 1);
        bytes(d, 9, 0x02, 120, 0, 3, 1, 0, 0x80, 250);
        bytes(d, 9, 0x04, 0, 0, 0, 0x0E, 0x01, 0, 0);
        bytes(d, 13, 0x24, 0x01, 0x10, 0x01, 13, 0, 0x00, 0x6C, 0xDC, 0x02, 1, 1);
        bytes(d, 9, 0x04, 1, 0, 1, 0x0E, 0x02, 0, 0);
        bytes(d, 27, 0x24, 0x04, 1, 1, 'Y', 'U', 'Y', '2', 0x00, 0x00, 0x10, 0x00, 0x80, 0x00, 0x00,
                0xAA, 0x00, 0x38, 0x9B, 0x71, 16, 1, 0, 0, 0, 0);
        bytes(d, 30, 0x24, 0x05, 1, 0);
        le16(d, width);
        le16(d, height);
        le32(d, width * height * 16 * 10);
        le32(d, width * height * 16 * 10);
        le32(d, width * height * 2);
        le32(d, 1_000_000);
        bytes(d, 1);
        le32(d, 1_000_000);
        bytes(d, 7, 0x05, STREAM_ENDPOINT, 0x02, 0x00, 0x02, 0);
        bytes(d, 9, 0x04, 2, 0, 1, 0x03, 0, 0, 0);
        bytes(d, 7, 0x05, BUTTON_ENDPOINT, 0x03, 4, 0, 10);
        return d.toByteArray();
    }

    public void claimed() {
        claims++;
    }

    public synchronized void released(int interfaceId) {
        if (interfaceId == 1) {
            streaming = false;
            transfers.remove(STREAM_ENDPOINT);
        }
    }

    /**
     * The class requests of the streaming interface: SET_CUR and GET_CUR of VS_PROBE_CONTROL,
     * SET_CUR of VS_COMMIT_CONTROL, for format 1 and frame 1. Anything else stalls (-1).
     */
    public synchronized int control(int requestType, int request, int value, int index, byte[] data,
                                    int length) {
        int selector = value >> 8;
        if ((index & 0xFF) != 1 || selector < 1 || selector > 2 || data == null || length < 26) return -1;
        if (requestType == 0x21 && request == 0x01) {
            if (data[2] != 1 || data[3] != 1) return -1;
            if (selector == 1) probe = Arrays.copyOf(data, length);
            else streaming = true;
            return length;
        }
        if (requestType == 0xA1 && request == 0x81 && selector == 1) {
            System.arraycopy(probe, 0, data, 0, Math.min(length, probe.length));
            putInt(data, 18, width * height * 2);
            putInt(data, 22, PAYLOAD_SIZE);
            return length;
        }
        return -1;
    }

    public synchronized void queue(ShadowUsbScopeRequest request) {
        requests.computeIfAbsent(request.getEndpointAddress(), k -> new ArrayDeque<>()).add(request);
        deliver(request.getEndpointAddress());
    }

    public synchronized void cancel(ShadowUsbScopeRequest request) {
        Deque<ShadowUsbScopeRequest> waiting = requests.get(request.getEndpointAddress());
        if (waiting != null) waiting.remove(request);
    }

    private void send(int endpoint, byte[] transfer) {
        transfers.computeIfAbsent(endpoint, k -> new ArrayDeque<>()).add(transfer);
        deliver(endpoint);
    }

    private void deliver(int endpoint) {
        Deque<byte[]> data = transfers.get(endpoint);
        Deque<ShadowUsbScopeRequest> waiting = requests.get(endpoint);
        while (data != null && waiting != null && !data.isEmpty() && !waiting.isEmpty()) {
            ShadowUsbScopeRequest request = waiting.poll();
            if (request.isWaiting()) request.complete(data.poll());
        }
    }

    private void runCamera() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(100);
                int[] argb = picture;
                synchronized (this) {
                    Deque<byte[]> pending = transfers.get(STREAM_ENDPOINT);
                    if (streaming && argb != null && (pending == null || pending.isEmpty())) sendFrame(argb);
                }
            }
        } catch (InterruptedException e) {
            // unplugged
        }
    }

    /** One frame as YUY2 (BT.601, Y in 16-235), split into payloads. */
    private void sendFrame(int[] argb) {
        byte[] yuyv = new byte[width * height * 2];
        for (int i = 0; i + 1 < width * height; i += 2) {
            int a = argb[i], b = argb[i + 1];
            yuyv[i * 2] = (byte) luma(a);
            yuyv[i * 2 + 1] = (byte) (128 + ((-38 * r(a) - 74 * g(a) + 112 * bl(a) + 128) >> 8));
            yuyv[i * 2 + 2] = (byte) luma(b);
            yuyv[i * 2 + 3] = (byte) (128 + ((112 * r(a) - 94 * g(a) - 18 * bl(a) + 128) >> 8));
        }
        frameId ^= 1;
        for (int pos = 0; pos < yuyv.length; pos += PAYLOAD_SIZE - 2) {
            int count = Math.min(PAYLOAD_SIZE - 2, yuyv.length - pos);
            byte[] payload = new byte[count + 2];
            payload[0] = 2;
            payload[1] = (byte) (0x80 | frameId | (pos + count == yuyv.length ? 0x02 : 0));
            System.arraycopy(yuyv, pos, payload, 2, count);
            send(STREAM_ENDPOINT, payload);
        }
    }

    private static int luma(int c) {
        return 16 + ((66 * r(c) + 129 * g(c) + 25 * bl(c) + 128) >> 8);
    }

    private static int r(int c) {
        return c >> 16 & 0xFF;
    }

    private static int g(int c) {
        return c >> 8 & 0xFF;
    }

    private static int bl(int c) {
        return c & 0xFF;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void bytes(ByteArrayOutputStream out, int... values) {
        for (int value : values) out.write(value);
    }

    private static void le16(ByteArrayOutputStream out, int value) {
        bytes(out, value & 0xFF, value >> 8 & 0xFF);
    }

    private static void le32(ByteArrayOutputStream out, int value) {
        le16(out, value & 0xFFFF);
        le16(out, value >>> 16);
    }

    private static void putInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) data[at + i] = (byte) (value >> 8 * i);
    }
}
