package pdfreport;

import android.graphics.Bitmap;

import com.selnovio.report.impl.TreportC;

import reporting.BitmapConverter;
import util.Preconditions;

/**
 * Wraps a native report-input handle that a subclass obtains and passes to the constructor, which
 * rejects 0. Named images and a logo image are converted from Android bitmaps and handed to the
 * native input. Calling release frees the native input and zeroes the handle, after which
 * getHandle throws.
 */
public abstract class ReportInput {
    protected long handle;

    protected ReportInput(final long handle) {
        this.handle = handle;
        if (this.handle == 0L) {
            throw new IllegalStateException("handle can't be 0");
        }
    }

    /**
     * The bitmap is converted by BitmapConverter and sent along with its width and height; a
     * native result of 0 means failure.
     */
    public void addImage(final String name, final Bitmap bitmap) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(bitmap, "bitmap");

        final int err = TreportC.addImageToReportInput(
                handle,
                name,
                BitmapConverter.convert(bitmap),
                bitmap.getWidth(),
                bitmap.getHeight());
        if (err == 0) {
            throw new IllegalStateException("can't add image");
        }
    }

    public void release() {
        TreportC.freeReportInput(handle);
        handle = 0;
    }

    /**
     * Package-private so ScopeReport can pass the input handle into the native report constructor.
     */
    long getHandle() {
        if (handle == 0L) {
            throw new IllegalStateException("invariant doesn't allow 0 handle");
        }
        return handle;
    }

    /**
     * Uses the same bitmap conversion as addImage but applies no null checks; a native result of 0
     * throws.
     */
    public void setLogoImage(final Bitmap bitmap) {
        final int err = TreportC.setReportInputLogoImageData(
                handle,
                BitmapConverter.convert(bitmap),
                bitmap.getWidth(),
                bitmap.getHeight());
        if (err == 0) {
            throw new IllegalStateException("can't set logo image data");
        }
    }
}
