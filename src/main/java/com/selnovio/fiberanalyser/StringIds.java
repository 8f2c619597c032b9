/*
 * Gathers string resource ids for the analyser's labels under short names, so code in its package
 * refers to them without importing the app's R class. They come in groups: connector kinds, tip
 * types, conclusions and a no-data text.
 */
package com.selnovio.fiberanalyser;

import com.selnovio.fiberscopeapp.R;

/**
 * The string resources of the analyser's labels and conclusions.
 */
final class StringIds {

    /**
     * Package-private, so only classes in this package can read these ids.
     */
    static final int connectorSingleFiber = R.string.connector_single_fiber;
    static final int connectorMultiFiberDi1000 = R.string.connector_multi_fiber_di1000;
    static final int connectorMultiFiberDi1000Plus = R.string.connector_multi_fiber_di1000_plus;
    static final int tipGeneral = R.string.tip_general;
    static final int tipLc = R.string.tip_lc;
    static final int tipLcFemale = R.string.tip_lc_female;
    static final int tipE2k = R.string.tip_e2k;
    static final int tipE2kFemale = R.string.tip_e2k_female;
    static final int tipMpoUpc = R.string.tip_mpo_upc;
    static final int tipMpoApc = R.string.tip_mpo_apc;
    static final int tipEvolvApc = R.string.tip_evolv_apc;
    static final int tipLcApcFemaleShortExtended = R.string.tip_lc_apc_female_short_extended;
    /**
     * conclusionPass and conclusionFail point at R.string.pass and R.string.fail, not at a
     * conclusion_ string as the other conclusions do.
     */
    static final int conclusionPass = R.string.pass;
    static final int conclusionFail = R.string.fail;
    static final int conclusionNoCentre = R.string.conclusion_no_centre;
    static final int conclusionNoFocus = R.string.conclusion_no_focus;
    static final int conclusionNoFiber = R.string.conclusion_no_fiber;
    static final int conclusionShake = R.string.conclusion_shake;
    static final int conclusionNoInfo = R.string.conclusion_no_info;
    static final int noData = R.string.no_data;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private StringIds() {
    }
}
