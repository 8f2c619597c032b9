/*
 * Every page call reads the one PDFBox document that create stores, closing any earlier one first,
 * so create must come before them. Page sizes are the crop box rounded to whole points, and
 * retainPage and releasePage do nothing.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the platform's PDF library (pdfium behind android.graphics.pdf.PdfProcessor, which
 * PdfRenderer uses and the Robolectric host lacks), as a Robolectric shadow: the document is read
 * with PDFBox, pages are measured in points and rendered with PDFBox, scaled to fill the bitmap
 * (the transform and clip PdfRenderer may pass are not taken into account).
 */
@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {

    private PDDocument document;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ensurePdfDestroyed();
        try {
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        } catch (IOException e) {
            throw new IOException("Unable to load the document!", e);
        }
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    private PDRectangle box(int pageNum) {
        return document.getPage(pageNum).getCropBox();
    }

    @Implementation
    protected int getPageWidth(int pageNum) {
        return Math.round(box(pageNum).getWidth());
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return Math.round(box(pageNum).getHeight());
    }

    @Implementation
    protected void retainPage(int pageNum) {
    }

    @Implementation
    protected void releasePage(int pageNum) {
    }

    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
        try {
            float scale = Math.min(bitmap.getWidth() / box(pageNum).getWidth(), bitmap.getHeight() / box(pageNum).getHeight());
            BufferedImage image = new PDFRenderer(document).renderImage(pageNum, scale);
            int width = Math.min(image.getWidth(), bitmap.getWidth()), height = Math.min(image.getHeight(), bitmap.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to render the page", e);
        }
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }
}
