/*
 * Stand-in for UVCCamera of the USB camera library (a repackaged fork of saki4510t's UVCCamera with
 * its native libuvc), which no package registry serves.
 */
package com.selnovio.aldarex.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.selnovio.aldarex.IFrameCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import usb.UsbMonitor;

/**
 * A USB Video Class camera driven through the Android USB host API (the UVC 1.1 specification's
 * numbers are quoted below):
 * <ul>
 * <li>open() claims the video streaming interface (class 0x0E, subclass 0x02) of the control
 * block's device, the one with a bulk IN endpoint: bulk streaming only, as Android's USB host API
 * has no isochronous transfers.</li>
 * <li>setPreviewSize() looks the format (MJPEG, or uncompressed YUY2) and the frame size up in the
 * device's raw descriptors (VS_FORMAT_* / VS_FRAME_*, §3.9.2) and commits them with the
 * VS_PROBE_CONTROL / VS_COMMIT_CONTROL requests (§4.3.1.1). A format or size the device does not
 * list throws IllegalArgumentException, as the library does.</li>
 * <li>startPreview() reads payload transfers from the endpoint with UsbRequest, joins them into
 * frames by their payload headers (FID, EOF and ERR bits, §2.4.3.3) and hands every frame to the
 * frame callback as RGBX: width × height × 4 bytes, R, G, B and then 0xFF.</li>
 * </ul>
 */
public class UVCCamera {

    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_RGBX = 3;

    private static final int USB_CLASS_VIDEO = 0x0E;
    private static final int SUBCLASS_VIDEO_CONTROL = 0x01;
    private static final int SUBCLASS_VIDEO_STREAMING = 0x02;
    private static final int DESCRIPTOR_INTERFACE = 0x04;
    private static final int DESCRIPTOR_CS_INTERFACE = 0x24;
    private static final int VC_HEADER = 0x01;
    private static final int VS_FORMAT_UNCOMPRESSED = 0x04;
    private static final int VS_FRAME_UNCOMPRESSED = 0x05;
    private static final int VS_FORMAT_MJPEG = 0x06;
    private static final int VS_FRAME_MJPEG = 0x07;
    private static final int SET_CUR = 0x01;
    private static final int GET_CUR = 0x81;
    private static final int VS_PROBE_CONTROL = 0x01;
    private static final int VS_COMMIT_CONTROL = 0x02;
    private static final int REQUEST_TYPE_SET = 0x21; // host to device, class, interface
    private static final int REQUEST_TYPE_GET = 0xA1; // device to host, class, interface
    private static final int CONTROL_TIMEOUT_MS = 1000;
    private static final int HEADER_FID = 0x01;
    private static final int HEADER_EOF = 0x02;
    private static final int HEADER_ERR = 0x40;

    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** Nonzero from construction until destroy(). */
    private volatile long nativePtr = nextHandle.getAndIncrement();
    private UsbDeviceConnection connection;
    private UsbInterface streamInterface;
    private UsbEndpoint streamEndpoint;
    private int width;
    private int height;
    private int frameFormat = -1;
    private int payloadSize;
    private volatile IFrameCallback frameCallback;
    private volatile boolean previewing;
    private Thread previewThread;
    private UsbRequest request;

    public static String getVendorId(UsbMonitor.CtrlBlock ctrlBlock) {
        return String.format(Locale.US, "%04x", ctrlBlock.getDevice().getVendorId());
    }

    public static String getProductId(UsbMonitor.CtrlBlock ctrlBlock) {
        return String.format(Locale.US, "%04x", ctrlBlock.getDevice().getProductId());
    }

    public long getNativePtr() {
        return nativePtr;
    }

    /**
     * @throws UnsupportedOperationException when the device has no connection or no bulk video
     *                                       streaming interface, or the interface cannot be claimed
     */
    public synchronized void open(UsbMonitor.CtrlBlock ctrlBlock) {
        UsbDeviceConnection newConnection = ctrlBlock.getConnection();
        if (nativePtr == 0 || newConnection == null) {
            throw new UnsupportedOperationException("open failed: no connection");
        }
        UsbDevice device = ctrlBlock.getDevice();
        for (int i = 0; i < device.getInterfaceCount() && streamInterface == null; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != USB_CLASS_VIDEO
                    || usbInterface.getInterfaceSubclass() != SUBCLASS_VIDEO_STREAMING) continue;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    streamInterface = usbInterface;
                    streamEndpoint = endpoint;
                    break;
                }
            }
        }
        if (streamInterface == null) {
            throw new UnsupportedOperationException("open failed: no bulk video streaming interface");
        }
        if (!newConnection.claimInterface(streamInterface, true)) {
            streamInterface = null;
            throw new UnsupportedOperationException("open failed: cannot claim the streaming interface");
        }
        connection = newConnection;
    }

    /**
     * @param frameFormat FRAME_FORMAT_MJPEG or FRAME_FORMAT_YUYV
     * @throws IllegalArgumentException when the camera is not open, the device does not list this
     *                                  format and size, or refuses them
     */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        if (connection == null) throw new IllegalArgumentException("camera is not open");
        byte[] descriptors = connection.getRawDescriptors();
        int[] frame = descriptors == null ? null
                : findFrame(descriptors, streamInterface.getId(), frameFormat, width, height);
        if (frame == null) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height
                    + " format " + frameFormat);
        }
        int uvcVersion = findUvcVersion(descriptors);
        byte[] probe = new byte[uvcVersion >= 0x0150 ? 48 : uvcVersion >= 0x0110 ? 34 : 26];
        probe[0] = 1; // bmHint: keep dwFrameInterval
        probe[2] = (byte) frame[0];
        probe[3] = (byte) frame[1];
        putInt(probe, 4, frame[2]);
        if (control(REQUEST_TYPE_SET, SET_CUR, VS_PROBE_CONTROL, probe) < 0
                || control(REQUEST_TYPE_GET, GET_CUR, VS_PROBE_CONTROL, probe) < 0
                || control(REQUEST_TYPE_SET, SET_CUR, VS_COMMIT_CONTROL, probe) < 0) {
            throw new IllegalArgumentException("the camera refused " + width + "x" + height
                    + " format " + frameFormat);
        }
        int maxPayload = getInt(probe, 22);
        payloadSize = maxPayload > 0 ? maxPayload : streamEndpoint.getMaxPacketSize();
        this.width = width;
        this.height = height;
        this.frameFormat = frameFormat;
    }

    /**
     * The preview goes to no surface: frames reach the frame callback only. Drops the frame
     * callback of an earlier preview until setFrameCallback gives one again.
     */
    public void setPreviewDisplay() {
        frameCallback = null;
    }

    /**
     * @param pixelFormat PIXEL_FORMAT_RGBX, the one format this stand-in delivers
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // Any pixel format but RGBX throws here. The library's setFrameCallback also accepts its
        // other pixel formats, such as raw, YUV, RGB565 and NV21, and converts frames to the one
        // requested.
        if (pixelFormat != PIXEL_FORMAT_RGBX) {
            throw new IllegalArgumentException("pixel format " + pixelFormat + " is not delivered");
        }
        frameCallback = callback;
    }

    /**
     * Starts reading frames, once the camera is open and has a preview size.
     */
    public synchronized void startPreview() {
        if (connection == null || frameFormat < 0 || previewing) return;
        UsbRequest newRequest = new UsbRequest();
        if (!newRequest.initialize(connection, streamEndpoint)) {
            newRequest.close();
            return;
        }
        request = newRequest;
        previewing = true;
        UsbDeviceConnection source = connection;
        int size = payloadSize;
        int frameWidth = width;
        int frameHeight = height;
        int format = frameFormat;
        previewThread = new Thread(
                () -> readFrames(newRequest, source, size, frameWidth, frameHeight, format),
                "UVCCamera-preview");
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        UsbRequest stoppedRequest;
        synchronized (this) {
            if (!previewing) return;
            previewing = false;
            thread = previewThread;
            stoppedRequest = request;
            previewThread = null;
            request = null;
        }
        stoppedRequest.cancel();
        join(thread);
        // A transfer that the cancel did not end ends when its request is closed.
        if (thread.isAlive()) {
            stoppedRequest.close();
            join(thread);
        }
    }

    /**
     * Stops the preview and releases the streaming interface; the connection stays with its
     * control block.
     */
    public void close() {
        stopPreview();
        synchronized (this) {
            if (connection != null) {
                connection.releaseInterface(streamInterface);
                connection = null;
                streamInterface = null;
                streamEndpoint = null;
                frameFormat = -1;
            }
        }
    }

    public void destroy() {
        close();
        nativePtr = 0;
    }

    private void readFrames(UsbRequest transfer, UsbDeviceConnection source, int size, int frameWidth,
                            int frameHeight, int format) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int fid = -1;
        try {
            while (previewing) {
                buffer.clear();
                if (!transfer.queue(buffer, size)) break;
                UsbRequest done = source.requestWait();
                if (done == null || !previewing) break;
                if (done != transfer) continue;
                int length = buffer.position();
                byte[] payload = buffer.array();
                int headerLength = length < 2 ? 0 : payload[0] & 0xFF;
                if (headerLength < 2 || headerLength > length) continue;
                int info = payload[1] & 0xFF;
                // A toggled frame id starts a new frame, also when the last one had no EOF.
                if ((info & HEADER_FID) != fid && frame.size() > 0) {
                    deliver(frame.toByteArray(), frameWidth, frameHeight, format);
                    frame.reset();
                }
                fid = info & HEADER_FID;
                if ((info & HEADER_ERR) != 0) {
                    frame.reset();
                    continue;
                }
                frame.write(payload, headerLength, length - headerLength);
                if ((info & HEADER_EOF) != 0) {
                    deliver(frame.toByteArray(), frameWidth, frameHeight, format);
                    frame.reset();
                }
            }
        } finally {
            transfer.close();
        }
    }

    private void deliver(byte[] data, int frameWidth, int frameHeight, int format) {
        IFrameCallback callback = frameCallback;
        if (callback == null) return;
        byte[] rgbx = format == FRAME_FORMAT_MJPEG
                ? jpegToRgbx(data, frameWidth, frameHeight)
                : yuyvToRgbx(data, frameWidth, frameHeight);
        // Each call gets a new heap buffer that the callback may keep. The library passes a direct
        // buffer over its native frame, which is valid only during onFrame.
        if (rgbx != null) callback.onFrame(ByteBuffer.wrap(rgbx));
    }

    /** Null when data is no JPEG of the preview size. */
    private static byte[] jpegToRgbx(byte[] data, int frameWidth, int frameHeight) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) return null;
        try {
            if (bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight) return null;
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                bitmap = converted;
            }
            // ARGB_8888 lies in memory as R, G, B, A; a decoded JPEG is opaque, so A is 0xFF.
            ByteBuffer rgbx = ByteBuffer.allocate(frameWidth * frameHeight * 4);
            bitmap.copyPixelsToBuffer(rgbx);
            return rgbx.array();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * YUYV 4:2:2 (Y0 U Y1 V), decoded as the app decodes the router's two-byte frames; null when
     * data is shorter than a frame.
     */
    private static byte[] yuyvToRgbx(byte[] data, int frameWidth, int frameHeight) {
        return frame.FrameDecoder.decodeTwoBytesPerPixel(data, frameWidth * frameHeight * 2);
    }

    private int control(int requestType, int request, int selector, byte[] data) {
        return connection.controlTransfer(requestType, request, selector << 8, streamInterface.getId(),
                data, data.length, CONTROL_TIMEOUT_MS);
    }

    /**
     * {bFormatIndex, bFrameIndex, dwDefaultFrameInterval} of the frame descriptor with this size
     * under a format descriptor of this kind, in the streaming interface's class descriptors; null
     * when there is none.
     */
    private static int[] findFrame(byte[] descriptors, int interfaceId, int frameFormat, int width,
                                   int height) {
        boolean inStreamInterface = false;
        boolean formatMatches = false;
        int formatIndex = 0;
        for (int pos = 0; pos + 2 <= descriptors.length; ) {
            int length = descriptors[pos] & 0xFF;
            int type = descriptors[pos + 1] & 0xFF;
            if (length < 2 || pos + length > descriptors.length) break;
            if (type == DESCRIPTOR_INTERFACE && length >= 9) {
                inStreamInterface = (descriptors[pos + 2] & 0xFF) == interfaceId
                        && (descriptors[pos + 5] & 0xFF) == USB_CLASS_VIDEO
                        && (descriptors[pos + 6] & 0xFF) == SUBCLASS_VIDEO_STREAMING;
                formatMatches = false;
            } else if (type == DESCRIPTOR_CS_INTERFACE && inStreamInterface && length >= 4) {
                int subtype = descriptors[pos + 2] & 0xFF;
                if (subtype == VS_FORMAT_MJPEG || subtype == VS_FORMAT_UNCOMPRESSED) {
                    formatIndex = descriptors[pos + 3] & 0xFF;
                    formatMatches = frameFormat == FRAME_FORMAT_MJPEG
                            ? subtype == VS_FORMAT_MJPEG
                            : frameFormat == FRAME_FORMAT_YUYV && subtype == VS_FORMAT_UNCOMPRESSED
                            && length >= 9 && isYuy2(descriptors, pos + 5);
                } else if ((subtype == VS_FRAME_MJPEG || subtype == VS_FRAME_UNCOMPRESSED)
                        && formatMatches && length >= 26
                        && getShort(descriptors, pos + 5) == width
                        && getShort(descriptors, pos + 7) == height) {
                    return new int[]{formatIndex, descriptors[pos + 3] & 0xFF, getInt(descriptors, pos + 21)};
                }
            }
            pos += length;
        }
        return null;
    }

    /** bcdUVC of the video control interface's header, 0x0100 when there is none. */
    private static int findUvcVersion(byte[] descriptors) {
        boolean inControlInterface = false;
        for (int pos = 0; pos + 2 <= descriptors.length; ) {
            int length = descriptors[pos] & 0xFF;
            int type = descriptors[pos + 1] & 0xFF;
            if (length < 2 || pos + length > descriptors.length) break;
            if (type == DESCRIPTOR_INTERFACE && length >= 9) {
                inControlInterface = (descriptors[pos + 5] & 0xFF) == USB_CLASS_VIDEO
                        && (descriptors[pos + 6] & 0xFF) == SUBCLASS_VIDEO_CONTROL;
            } else if (type == DESCRIPTOR_CS_INTERFACE && inControlInterface && length >= 5
                    && (descriptors[pos + 2] & 0xFF) == VC_HEADER) {
                return getShort(descriptors, pos + 3);
            }
            pos += length;
        }
        return 0x0100;
    }

    /** The YUY2 format GUID begins with the bytes 'Y', 'U', 'Y', '2'. */
    private static boolean isYuy2(byte[] data, int at) {
        return data[at] == 'Y' && data[at + 1] == 'U' && data[at + 2] == 'Y' && data[at + 3] == '2';
    }

    private static int getShort(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private static int getInt(byte[] data, int at) {
        return getShort(data, at) | getShort(data, at + 2) << 16;
    }

    private static void putInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) data[at + i] = (byte) (value >> 8 * i);
    }

    private static void join(Thread thread) {
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
