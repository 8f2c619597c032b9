/*
 * Builds a native scope report from a ScopeReportInput's handle; setHandle rejects 0, so
 * construction throws instead of producing an empty report.
 */
package pdfreport;

import com.selnovio.report.impl.TreportC;

import util.Preconditions;

public class ScopeReport extends Report {
    public ScopeReport(final ScopeReportInput input) {
        Preconditions.checkNotNull(input, "input");

        setHandle(TreportC.makeScopeReport(input.getHandle()));

        if (this.getHandle() == 0L) {
            throw new IllegalStateException("can't create empty scope report");
        }
    }

}
