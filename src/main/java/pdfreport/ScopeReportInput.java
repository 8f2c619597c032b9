/*
 * Creates a native scope report input and attaches named scope data blocks to it before it is
 * passed to ScopeReport.
 */
package pdfreport;

import com.selnovio.report.impl.TreportC;

import util.Preconditions;

public final class ScopeReportInput extends ReportInput{
    public ScopeReportInput() {
        super(TreportC.makeScopeReportInput());
    }

    /**
     * The name and data are checked by Preconditions first; a native return of 0 throws.
     */
    public void addScopeData(final String scopeName, final byte[] scopeData) {
        Preconditions.checkNotEmpty(scopeName, "name");
        Preconditions.checkArrayNotEmpty(scopeData, "data");

        if (TreportC.addScopeDataToScopeReportInput(handle, scopeName, scopeData) == 0) {
            throw new IllegalStateException("can't add scope data to scope report");
        }
    }
}
