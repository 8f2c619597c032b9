/*
 * Holds one named set of analysis limits for the fiber analyser, mapped to and from JSON by Gson
 * under the keys given in each @SerializedName. LimitsDef groups one Limit per inspection zone,
 * and each Limit carries a size range and a maximum count. All three classes compare by value,
 * which lets FiberAnalyser find a parameter set in the native list by its content rather than by
 * its index. FiberAnalyser sends custom sets to native code as JSON from toJson and reads the full
 * list back through fromJson.
 */
package com.selnovio.fiberanalyser;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class AnalysisParam {
    @SerializedName("isAPCMode")
    public boolean APCMode;
    @SerializedName("fullName")
    public String fullName;
    @SerializedName("isMultiMode")
    public boolean multiMode;
    @SerializedName("shortName")
    public String shortName;
    @SerializedName("limitsDef")
    public LimitsDef limitsDef;

    public static class LimitsDef {
        @SerializedName("adhesive")
        public Limit adhesive;
        @SerializedName("cladding")
        public Limit cladding;
        @SerializedName("contact")
        public Limit contact;
        @SerializedName("core")
        public Limit core;

        public static class Limit {
            @SerializedName("countMax")
            public int countMax;
            @SerializedName("sizeMax")
            public int sizeMax;
            @SerializedName("sizeMin")
            public int sizeMin;

            /**
             * Package-private, so code outside this package gets limits from JSON or from
             * createDefault.
             */
            Limit(int sizeMin, int sizeMax, int countMax) {
                this.sizeMin = sizeMin;
                this.sizeMax = sizeMax;
                this.countMax = countMax;
            }

            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof Limit) {
                    Limit limit = (Limit) obj;
                    // All three numbers must match, and hashCode below hashes the same three, so
                    // equal limits hash alike.
                    return this.sizeMin == limit.sizeMin && this.sizeMax == limit.sizeMax && this.countMax == limit.countMax;
                }
                return false;
            }

            public int hashCode() {
                return Objects.hash(this.sizeMin, this.sizeMax, this.countMax);
            }
        }

        // The adhesive zone always gets a fixed, effectively unlimited limit.
        public LimitsDef(Limit core, Limit cladding, Limit contact) {
            this.core = core;
            this.cladding = cladding;
            this.adhesive = new Limit(9999, 9999, 9999);
            this.contact = contact;
        }

        /**
         * Only the core limit depends on multiMode: multi-mode allows sizes 0 to 5 with at most 4
         * items, while single-mode gets 0, 0, 0. Cladding gets (2, 5, 5) and contact (10, 10, 0)
         * in both cases, and adhesive is set by the constructor.
         */
        private static LimitsDef createDefault(boolean multiMode) {
            Limit core;
            if (multiMode) {
                core = new Limit(0, 5, 4);
            } else {
                core = new Limit(0, 0, 0);
            }
            return new LimitsDef(core, multiMode ? new Limit(2, 5, 5) : new Limit(2, 5, 5), multiMode ? new Limit(10, 10, 0) : new Limit(10, 10, 0));
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof LimitsDef) {
                LimitsDef limitsDef = (LimitsDef) obj;
                // Objects.equals treats two null zones as equal, so partly filled instances parsed
                // from JSON compare without throwing.
                return Objects.equals(this.core, limitsDef.core) && Objects.equals(this.cladding, limitsDef.cladding) && Objects.equals(this.adhesive, limitsDef.adhesive) && Objects.equals(this.contact, limitsDef.contact);
            }
            return false;
        }

        public int hashCode() {
            return Objects.hash(this.core, this.cladding, this.adhesive, this.contact);
        }
    }

    public AnalysisParam(String shortName, String fullName, boolean multiMode, boolean apcMode, LimitsDef limitsDef) {
        this.shortName = shortName;
        this.fullName = fullName;
        this.multiMode = multiMode;
        this.APCMode = apcMode;
        this.limitsDef = limitsDef;
    }

    public static AnalysisParam fromJson(String json) {
        return new Gson().fromJson(json, AnalysisParam.class);
    }

    public static AnalysisParam getDefaultAnalysisParam(boolean multiMode) {
        // Names are empty and APC is off, so two calls with the same flag produce equal objects,
        // since every field compares by value.
        return new AnalysisParam("", "", multiMode, false, LimitsDef.createDefault(multiMode));
    }

    static String toJson(AnalysisParam analysisParam) {
        return new Gson().toJson(analysisParam);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AnalysisParam) {
            AnalysisParam analysisParam = (AnalysisParam) obj;
            // Every field takes part, so two sets with the same limits but different names count
            // as different entries when FiberAnalyser.setAnalysisParam searches the list.
            return this.multiMode == analysisParam.multiMode && this.APCMode == analysisParam.APCMode && Objects.equals(this.shortName, analysisParam.shortName) && Objects.equals(this.fullName, analysisParam.fullName) && Objects.equals(this.limitsDef, analysisParam.limitsDef);
        }
        return false;
    }

    public int hashCode() {
        return Objects.hash(this.shortName, this.fullName, this.multiMode, this.APCMode, this.limitsDef);
    }
}
