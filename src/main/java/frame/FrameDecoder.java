/*
 * Converts raw scope frames into new RGBX arrays, with one static method per pixel format and a
 * shared helper for the YUYV pixels. Each method checks the length first and returns null instead
 * of throwing. putPixel does the YUV to RGB arithmetic in fixed point, and clamp keeps each
 * channel in 0-255.
 */
package frame;

/**
 * Turns a frame of the Wi-Fi router scope into RGBX, the form FiberAnalyser.analyseARGB takes:
 * 4 bytes per pixel, R, G, B and then 0xFF, row by row.
 * <ul>
 * <li>One byte per pixel: 8-bit grey, copied to R, G and B.</li>
 * <li>Two bytes per pixel: packed YUYV (YUV 4:2:2, the bytes Y0 U Y1 V for each two pixels),
 * BT.601 with Y in 16-235 and U, V in 16-240, converted with the usual integer formulas
 * (R = 1.164(Y-16) + 1.596(V-128), G = 1.164(Y-16) - 0.391(U-128) - 0.813(V-128),
 * B = 1.164(Y-16) + 2.018(U-128)). Bytes past length (the frame's extra byte) are no pixels.</li>
 * </ul>
 */
public final class FrameDecoder {

    private FrameDecoder() {
    }

    /**
     * @param length the number of pixels (= bytes) to decode from frame
     * @return RGBX bytes (length × 4), or null when frame holds fewer than length bytes
     */
    public static byte[] decodeOneBytePerPixel(byte[] frame, int length) {
        if (length < 0 || length > frame.length) return null;
        byte[] rgbx = new byte[length * 4];
        for (int i = 0; i < length; i++) {
            byte grey = frame[i];
            rgbx[i * 4] = grey;
            rgbx[i * 4 + 1] = grey;
            rgbx[i * 4 + 2] = grey;
            rgbx[i * 4 + 3] = (byte) 0xFF;
        }
        return rgbx;
    }

    /**
     * @param length the number of YUYV bytes to decode from frame (2 per pixel)
     * @return RGBX bytes (length / 2 × 4), or null when frame holds fewer than length bytes or
     * length is no whole number of pixel pairs (4 bytes)
     */
    public static byte[] decodeTwoBytesPerPixel(byte[] frame, int length) {
        if (length < 0 || length > frame.length || length % 4 != 0) return null;
        // length YUYV bytes hold length / 2 pixels, so the output has length / 2 × 4 = length × 2
        // bytes; 8 input bytes give 4 pixels and 16 RGBX bytes.
        byte[] rgbx = new byte[length * 2];
        for (int i = 0, out = 0; i < length; i += 4, out += 8) {
            // The U and V of a 4-byte group serve both of its pixels; subtracting 128 centres them
            // on zero.
            int u = (frame[i + 1] & 0xFF) - 128;
            int v = (frame[i + 3] & 0xFF) - 128;
            putPixel(rgbx, out, (frame[i] & 0xFF) - 16, u, v);
            putPixel(rgbx, out + 4, (frame[i + 2] & 0xFF) - 16, u, v);
        }
        return rgbx;
    }

    private static void putPixel(byte[] rgbx, int at, int c, int d, int e) {
        // Fixed point with 8 fraction bits: 298 ≈ 1.164 × 256, and adding 128 rounds before the
        // shift. For Y=235, U=V=128 this gives c=219 and (298×219+128)>>8 = 255, which is white.
        rgbx[at] = clamp((298 * c + 409 * e + 128) >> 8);
        rgbx[at + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        rgbx[at + 2] = clamp((298 * c + 516 * d + 128) >> 8);
        rgbx[at + 3] = (byte) 0xFF;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }
}
