/*
 * Owns a native report handle that a subclass sets exactly once through setHandle. getHandle
 * throws while the handle is 0, and release frees the native report and sets the handle back to 0.
 * A second release call therefore throws from getHandle before anything is freed.
 */
package pdfreport;

import com.selnovio.report.impl.TreportC;

import util.Preconditions;

public abstract class Report {
    private long handle;

    private void checkHandle() {
        if (handle == 0L) {
            throw new IllegalStateException("can't work with 0 handle");
        }
    }

    /**
     * Validates its arguments and stores no binding state.
     */
    public void bindReporter(final long reporterHandle, final PdfReportGenerator reporter) {
        if (reporterHandle == 0L) {
            throw new IllegalStateException("wrong reporterHandle");
        }

        Preconditions.checkNotNull(reporter, "reporter");
    }

    public void release() {
        TreportC.freeReport(getHandle());
        handle = 0L;
    }

    public long getHandle() {
        checkHandle();
        return handle;
    }

    void setHandle(final long value) {
        if (value == 0L) {
            throw new IllegalArgumentException("handle can't be 0");
        }

        // Reassigning the handle is refused, so a report cannot be attached to a second native
        // object.
        if (handle != 0L) {
            throw new IllegalStateException("Report's handle can't be reset");
        }

        handle = value;
    }
}
