/*
 * Runs one report through a short-lived native reporter. The steps run in this order: create the
 * reporter, bind the report, check the report handle, generate, then build the result. The finally
 * block frees the reporter on success and on any exception.
 */
package pdfreport;

import com.selnovio.report.impl.TreportC;

import reporting.ReportException;

public abstract class ReportGenerator<Result> {
    public Result generate(final Report report) throws ReportException {
        // Starts at 0, so if createReporter throws, the finally block passes 0 to freeReporter.
        long handle = 0L;

        try {
            handle = createReporter();
            if (handle == 0L) {
                throw new IllegalStateException("can't create reporter");
            }

            bindReport(handle, report);

            final long reportHandle = report.getHandle();
            if (reportHandle == 0L) {
                throw new IllegalStateException("report wasn't created successfully?");
            }

            // A native return of 0 signals failure; any other value lets generate go on to
            // buildResult.
            if (TreportC.generateReport(handle, reportHandle) == 0) {
                throw new ReportException("error during report generation");
            }

            return buildResult(handle);
        } finally {
            TreportC.freeReporter(handle);
        }
    }

    protected abstract void bindReport(final long reporterHandle, final Report report);
    protected abstract long createReporter() throws ReportException;
    protected abstract Result buildResult(final long reporterHandle) throws ReportException;
}
