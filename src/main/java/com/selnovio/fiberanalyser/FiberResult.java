/*
 * Carries one inspection result: per-zone defect and scratch counts, pass flags, job metadata, an
 * HTML table, and the source and analysis bitmaps. Native code returns instances from
 * FiberAnalyser's analysis and file-reading calls, and the Java side then attaches the bitmaps.
 * Several fields hold plain int indexes that the accessors turn into enums through
 * values()[index], so an index outside an enum's range throws ArrayIndexOutOfBoundsException.
 */
package com.selnovio.fiberanalyser;

import android.content.Context;
import android.graphics.Bitmap;

public class FiberResult {
    public long aDefectCriticalCount;
    public long aDefectIgnorableCount;
    public long aDefectSignificantCount;
    public long aScratchCriticalCount;
    public long aScratchIgnorableCount;
    public long aScratchSignificantCount;
    public Bitmap analysisBitmap;
    public int analysisParamIndex;
    public long bDefectCriticalCount;
    public long bDefectIgnorableCount;
    public long bDefectSignificantCount;
    public long bScratchCriticalCount;
    public long bScratchIgnorableCount;
    public long bScratchSignificantCount;
    public String cableID;
    public long centerX;
    public long centerY;
    public String comments;
    public String company;
    public int conclusion;
    public String connectorID;
    public String customer;
    public long dDefectCriticalCount;
    public long dDefectIgnorableCount;
    public long dDefectSignificantCount;
    public long dScratchCriticalCount;
    public long dScratchIgnorableCount;
    public long dScratchSignificantCount;
    public boolean directionAB;
    public String fiberID;
    public int index;
    public boolean isMultiMode;
    public boolean isPassAZone;
    public boolean isPassBZone;
    public boolean isPassCZone;
    public boolean isPassDZone;
    public boolean isRectMode;
    public boolean isValid;
    public String jobID;
    public String locationA;
    public String locationB;
    public long measurementDate;
    public int mpoSize;
    public String operatorA;
    public String operatorB;
    public int scope;
    public Bitmap sourceBitmap;
    public String tableHTML;
    public int tipTypeIndex;
    public String traceID;
    public boolean vs500ZoomBig;

    /**
     * The order of the constants must match the integer in conclusion, which getConclusion uses as
     * an ordinal.
     */
    public enum Conclusion {
        NO_INFO,
        PASS,
        FAIL,
        NO_CENTRE,
        NO_FOCUS,
        NO_FIBER,
        SHAKE
    }

    /**
     * getAldarex indexes this enum by scope, so its order must match the values stored in that
     * field.
     */
    public enum AldarexType {
        LIGTEL,
        LIGTEL_CHN_JDSU,
        LIGTEL_CHN_200,
        ODM_VIS400D,
        UVC_JDSU,
        ANRITSU,
        AUTO_GET,
        LIGTEL_DI2000,
        LIGTEL_DI3000,
        UNKNOWN
    }

    /**
     * Indexed by tipTypeIndex here and by the native tip index in FiberAnalyser; multiFiber
     * decides which connector family getConnectorType reports.
     */
    public enum TipType {
        generalType(false, StringIds.tipGeneral),
        lcType(false, StringIds.tipLc),
        lcFemaleType(false, StringIds.tipLcFemale),
        e2kType(false, StringIds.tipE2k),
        e2kFemaleType(false, StringIds.tipE2kFemale),
        mpoUPCType(true, StringIds.tipMpoUpc),
        mpoAPCType(true, StringIds.tipMpoApc),
        evolvAPC(false, StringIds.tipEvolvApc),
        lcApcFemaleShortExtended(false, StringIds.tipLcApcFemaleShortExtended);
        
        public final boolean multiFiber;
        private final int labelResId;

        TipType(boolean multiFiber, int labelResId) {
            this.multiFiber = multiFiber;
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getText(this.labelResId).toString();
        }
    }

    public AnalysisParam getAnalysisParam() {
        // Reads the current list from native code and treats analysisParamIndex as one-based: a
        // stored 1 selects the first entry, and 0 would throw.
        return FiberAnalyser.getAnalysisParamList().get(this.analysisParamIndex - 1);
    }

    public Conclusion getConclusion() {
        return Conclusion.values()[this.conclusion];
    }

    public String getConclusionTitle(Context context) {
        int titleResId;
        // NO_INFO has no case of its own and falls through to the default title.
        switch (getConclusion()) {
            case PASS:
                titleResId = StringIds.conclusionPass;
                break;
            case FAIL:
                titleResId = StringIds.conclusionFail;
                break;
            case NO_CENTRE:
                titleResId = StringIds.conclusionNoCentre;
                break;
            case NO_FOCUS:
                titleResId = StringIds.conclusionNoFocus;
                break;
            case NO_FIBER:
                titleResId = StringIds.conclusionNoFiber;
                break;
            case SHAKE:
                titleResId = StringIds.conclusionShake;
                break;
            default:
                titleResId = StringIds.conclusionNoInfo;
                break;
        }
        return context.getText(titleResId).toString();
    }

    public ConnectorType getConnectorType() {
        // The tip decides the family, and within multi-fiber, vs500ZoomBig picks DI1000PLUS over
        // DI1000.
        if (getTipType().multiFiber) {
            return this.vs500ZoomBig ? ConnectorType.MULTI_FIBER_DI1000PLUS : ConnectorType.MULTI_FIBER_DI1000;
        }
        return ConnectorType.SINGLE_FIBER;
    }

    public AldarexType getAldarex() {
        return AldarexType.values()[this.scope];
    }

    public String getTableHTML(Context context) {
        StringBuilder sb = new StringBuilder();
        // The conclusion title becomes an h2 heading above the table, all within one HTML page.
        sb.append("<html><header><style> table, th, td {  border: 1px solid black;} </style><header/><body><h2>");
        sb.append(getConclusionTitle(context));
        sb.append("</h2>");
        String table = this.tableHTML;
        // The native placeholder text is replaced with a localized message.
        if (table == null || !table.equals("No data")) {
            table = this.tableHTML;
        } else {
            table = context.getString(StringIds.noData);
        }
        sb.append(table);
        sb.append("</body></html>");
        return sb.toString();
    }

    public TipType getTipType() {
        return TipType.values()[this.tipTypeIndex];
    }

    public boolean isPass() {
        // A result passes only when all four zones, A to D, pass; any single failed zone fails it.
        return this.isPassAZone && this.isPassBZone && this.isPassCZone && this.isPassDZone;
    }

    public float offsetRedLine() {
        // Scales with image height: a 480-pixel-high analysis bitmap gives 480 / 240 × 90 = 180.
        // analysisBitmap must already be set, as FiberAnalyser does when it builds results.
        return (this.analysisBitmap.getHeight() / 240.0f) * 90.0f;
    }
}
