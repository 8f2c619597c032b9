/*
 * Exposes native report-building routines from two shared libraries through JNI. Native objects
 * travel as long handles: make functions create report inputs, link maps, renderers, reporters and
 * parsed PDFs, add functions fill a report input, and generateReport combines an input with a
 * reporter. Serialize and get functions read results out, and free functions release each kind of
 * handle. The non-native overloads only translate booleans and DistanceUnit values into the ints
 * the native side takes.
 */
package com.selnovio.report.impl;

public class TreportC {

    static {
        // Runs once when the class is initialized. If either library is missing, loadLibrary
        // throws UnsatisfiedLinkError and none of the native methods here can be used.
        System.loadLibrary("treport");
        System.loadLibrary("treportc");
    }

    /**
     * Font embedding modes matching the fontEmbedMode argument of makePdfReporter.
     */
    public static int DONT_EMBED_FONT = 0;
    public static int EMBED_FONT = 1;
    public static int EMBED_FONT_SUBSET = 2;

    /**
     * Page orientations matching the pageOrientation argument of makePdfReporter.
     */
    public static int PORTRAIT_PAGE_ORIENTATION = 0;
    public static int LANDSCAPE_PAGE_ORIENTATION = 1;

    public static native long makeTraceReportInput();

    /**
     * Takes an int flag instead of a boolean; the overload below maps true to 1 and false to 0.
     */
    public static native long makeTraceReportInput2(int removeEmptyTraces);

    public static long makeTraceReportInput(boolean filterEmptyTraces) {
        return makeTraceReportInput2(filterEmptyTraces ? 1 : 0);
    }

    public static native int addOxltsToOxltsReportInput(long reportInput, String oxltsXml, String group);

    public static native int addSplitterThresholdsJsonToTraceReportInput(long reportInput, String splitterThresholdsJson);

    public static native int addEventThresholdsContainerJsonToTraceReportInput(long reportInput, String eventThresholdsContainerJson);

    public static native int addTraceToTraceReportInput(long reportInput, byte[] tcdData, String tcdName, long linkMap);

    public static native int addImageToReportInput(long reportInput, String imageId, byte[] imageData, int width, int height);

    public static native int setReportInputLogoImageData(long reportInput, byte[] imageData, int width, int height);

    public static native int addLinkMapToTraceReportInput(long reportInput, long linkMap, long linkMapRenderer);

    public static native int addScopeDataToScopeReportInput(long reportInput, String scopeName, byte[] scopeData);

    public static native long makeLinkMap(long linkMapJsonObject, double barrelDistance);

    public static native long makeLinkMap2(long linkMapJsonObject, double barrelDistance, int isActualLinkMap);

    /**
     * Converts isActualLinkMap to 1 or 0 for makeLinkMap2; the two-argument native makeLinkMap
     * takes no such flag.
     */
    public static long makeLinkMap(long linkMapJsonObject, double barrelDistance, boolean isActualLinkMap) {
        return makeLinkMap2(linkMapJsonObject, barrelDistance, isActualLinkMap ? 1 : 0);
    }

    public static native long deserializeLinkMapFromJson(String linkMapJson);

    public static native String serializeLinkMapToJson(long linkMap);

    public static native long makeExternalDataTraceRendererWithoutMetrics(byte[] imageData, int traceOrientation, int horizontalDpi);

    public static native long makeCairoLinkMapRenderer();

    public static native long makeOxltsReportInput();

    public static native long makeOxltsReport(long reportInput);

    /**
     * The distance unit travels as a raw int. The DistanceUnit overload below passes the enum's
     * value, so METERS_DISTANCE_UNIT arrives as 1.
     */
    public static native long makeFullTraceReport(long reportInput, int reportFlags, int measuredDistanceMeasement);

    public static long makeFullTraceReport(long reportInput, int reportFlags, DistanceUnit measuredDistanceMeasement) {
        return makeFullTraceReport(reportInput, reportFlags, measuredDistanceMeasement.value);
    }

    public static native long makeBriefTraceReport(long reportInput, int reportFlags, int measuredDistanceMeasement);

    public static long makeBriefTraceReport(long reportInput, int reportFlags, DistanceUnit measuredDistanceMeasement) {
        return makeBriefTraceReport(reportInput, reportFlags, measuredDistanceMeasement.value);
    }

    public static native long renderLinkMap(long linkMap, long linkMapRenderer, int width, int height, int measuredDistanceMeasement);

    public static long renderLinkMap(long linkMap, long linkMapRenderer, int width, int height, DistanceUnit measuredDistanceMeasement) {
        return renderLinkMap(linkMap, linkMapRenderer, width, height, measuredDistanceMeasement.value);
    }

    public static native long makeScopeReportInput();

    public static native long makeScopeReport(long reportInput);

    public static native long makeHtmlReporter(String pageTemplateJson, String teportAppsString);

    public static native int enableHtmlReporterRServerCompatibilityMode(long htmlReporter);

    public static native long makePdfReporter(String fontPath, int fontEmbedMode, int pageOrientation);

    public static native byte[] serializePdfReporterResults(long pdfReporter);

    /**
     * The returned handle is what getEmbeddedFilesNum, getEmbeddedFileName and extractEmbeddedFile
     * read through their parsedPdf argument, and freePdfDocument releases it.
     */
    public static native long parsePdfFile(byte[] fileData);

    public static native int getEmbeddedFilesNum(long parsedPdf);

    public static native int generateReport(long reportInput, long reporter);

    public static native int getHtmlReporterExternalImagesNum(long reporter);

    public static native String getHtmlReporterExternalImagePath(long reporter, int imageIndex);

    public static native byte[] serializeHtmlReporterPage(long reporter);

    public static native byte[] serializeHtmlReporterExternalImage(long reporter, int imageIndex);

    public static native void attachSorsToPdfReporter(long reporter, long sors);

    public static native byte[] getImageData(long image);

    public static native int getImageWidth(long image);

    public static native int getImageHeight(long image);

    public static native byte[] extractEmbeddedFile(long parsedPdf, int idx);

    public static native String getEmbeddedFileName(long parsedPdf, int idx);

    /**
     * Each free function takes a handle of one kind. The Java side keeps no record of handles, so
     * releasing each one exactly once is up to the caller.
     */
    public static native void freeReporter(long reporter);

    public static native void freeImage(long image);

    public static native void freeReportInput(long reportInput);

    public static native void freeReport(long report);

    public static native void freeLinkMap(long linkMap);

    public static native void freeLinkMapRenderer(long linkMapRenderer);

    public static native void freePdfDocument(long parsedPdf);

    /**
     * Each constant's value is the int passed to makeFullTraceReport, makeBriefTraceReport and
     * renderLinkMap. These ints are fixed explicitly rather than taken from ordinal(), so
     * reordering the constants does not change them.
     */
    public enum DistanceUnit {
        KILOMETERS_DISTANCE_UNIT(0),
        METERS_DISTANCE_UNIT(1),
        KILOFEET_DISTANCE_UNIT(2),
        FEET_DISTANCE_UNIT(3),
        MILES_DISTANCE_UNIT(4);

        public final int value;

        DistanceUnit(int value) {
            this.value = value;
        }
    }

}
