/*
 * Lists the three connector kinds the analyser handles, each pairing a multi-fiber flag with a
 * string resource id for its label. FiberAnalyser persists the ordinal, so the order of the
 * constants is part of the stored settings.
 */
package com.selnovio.fiberanalyser;

import android.content.Context;

public enum ConnectorType {
    SINGLE_FIBER(false, StringIds.connectorSingleFiber),
    MULTI_FIBER_DI1000(true, StringIds.connectorMultiFiberDi1000),
    MULTI_FIBER_DI1000PLUS(true, StringIds.connectorMultiFiberDi1000Plus);

    private final int labelResId;
    private final boolean multiFiber;

    ConnectorType(boolean multiFiber, int labelResId) {
        this.multiFiber = multiFiber;
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getText(this.labelResId).toString();
    }

    public boolean isMultiFiber() {
        return this.multiFiber;
    }
}
