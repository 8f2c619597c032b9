/*
 * Flattens a bitmap into R, G, B, A bytes in one pass. getPixels copies the bitmap's packed ARGB
 * ints row by row into one array, and the loop splits each int into four bytes.
 */
package reporting;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into the pixel bytes that ReportInput hands to the report engine together with
 * the bitmap's width and height: 4 bytes a pixel in R, G, B, A order (not premultiplied), rows
 * from top to bottom, width * height * 4 bytes in all.
 */
public final class BitmapConverter {

    private BitmapConverter() {
    }

    public static byte[] convert(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        final byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            final int argb = pixels[i];
            // A cast to byte keeps the low eight bits, so argb >> 16 yields red. For example,
            // 0x80FF4020 becomes the bytes FF, 40, 20, 80.
            data[i * 4] = (byte) (argb >> 16);
            data[i * 4 + 1] = (byte) (argb >> 8);
            data[i * 4 + 2] = (byte) argb;
            data[i * 4 + 3] = (byte) (argb >>> 24);
        }
        return data;
    }
}
