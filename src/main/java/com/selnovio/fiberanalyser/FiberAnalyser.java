/*
 * Wraps a native fiber end-face analyser behind static methods and persists user choices in a
 * SettingsStore. Init must run first: it loads the native library, creates the settings store that
 * later calls share, and replays the saved connector, tip, custom parameters, parameter index,
 * shake mode and rectangle mode into native state. Most setters write both the store and native
 * state, while the getters for connector, tip, parameter and modes read native state back. Image
 * analysis copies pixels into direct ByteBuffers for native code and builds ARGB_8888 bitmaps at
 * the device profile's image size.
 */
package com.selnovio.fiberanalyser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.codec.ByteGroups;
import timber.log.Timber;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FiberAnalyser {

    /**
     * Null until Init runs, so every method that touches settings needs Init first.
     */
    private static SettingsStore settings;

    /**
     * JNI entry points bound by the library loaded in Init; calling one before a successful load
     * throws UnsatisfiedLinkError.
     */
    private static class Native {
        private static native void addCustomAnalysisParamArray(String[] jsonArray);

        private static native FiberResult analyse(ByteBuffer buffer);

        private static native String[] getAnalysisParamArray();

        private static native int getAnalysisParamIndex();

        private static native FiberResult getResultFromFile(ByteBuffer buffer);

        private static native int getTipIndex();

        private static native void initAnalyser(int scopeType, int width, int height);

        private static native boolean isMPOMode();

        private static native boolean isRectMode();

        private static native boolean isShakeMode();

        private static native boolean isStemLong();

        private static native void setAnalysisParamIndex(int index);

        private static native byte[] setExifForScopeJpeg(byte[] jpeg, FiberResult fiberResult);

        private static native void setMPOMode(boolean enabled);

        private static native void setRectMode(boolean enabled);

        private static native void setShakeMode(boolean enabled);

        private static native void setStemLong(boolean enabled);

        private static native void setTipIndex(int index);
    }

    public static boolean Init(Context context) {
        try {
            System.loadLibrary("fiberanalyser");
        } catch (UnsatisfiedLinkError e) {
            Timber.e(e);
        }
        settings = new PreferenceSettings(context);
        // Connector goes first, because setConnectorType resets the tip type whenever the
        // connector changes. The stored tip is read before and applied afterwards so that it wins.
        int tipTypeIndex = settings.getTipTypeIndex();
        setConnectorType(ConnectorType.values()[settings.getConnectorTypeIndex()]);
        setTipType(FiberResult.TipType.values()[tipTypeIndex]);
        // Custom parameters are added before the index is applied, so the saved index points into
        // a list that already includes them.
        addCustomAnalysisParamList(settings.getCustomAnalysisParams());
        // setAnalysisParam finds this entry again by equality and writes its index back to both
        // settings and native state.
        setAnalysisParam(getAnalysisParamList().get(settings.getAnalysisParamIndex()));
        setShakeMode(settings.isShake());
        setRectMode(settings.isRectangle());
        return true;
    }

    /**
     * Each parameter is serialized with Gson, and the whole array goes to native code in a single
     * call; an empty list sends an empty array.
     */
    public static void addCustomAnalysisParamList(List<AnalysisParam> list) {
        String[] jsonArray = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            jsonArray[i] = AnalysisParam.toJson(list.get(i));
        }
        Native.addCustomAnalysisParamArray(jsonArray);
    }

    public static FiberResult analyseARGB(byte[] bytes, DeviceProfile deviceProfile) {
        // Padding is dropped before analysis and added back to the analysed bytes afterwards,
        // while the original padded input becomes the source bitmap.
        byte[] rgbBytes = ByteGroups.dropPaddingBytes(bytes);
        ByteBuffer buffer = ByteBuffer.allocateDirect(rgbBytes.length);
        buffer.put(rgbBytes, 0, rgbBytes.length);
        FiberResult result = Native.analyse(buffer);
        ((Buffer) buffer).rewind();
        byte[] analysedBytes = new byte[buffer.remaining()];
        buffer.get(analysedBytes);
        byte[] paddedAnalysedBytes = ByteGroups.addPaddingBytes(analysedBytes);
        result.sourceBitmap = getBitmapFromBuffer(bytes, deviceProfile);
        result.analysisBitmap = getBitmapFromBuffer(paddedAnalysedBytes, deviceProfile);
        return result;
    }

    /**
     * Same flow as analyseARGB, but the input arrives without padding, so both the source bytes
     * and the analysed bytes get padding added before they become bitmaps.
     */
    public static FiberResult analyseRGB(byte[] bytes, DeviceProfile deviceProfile) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes, 0, bytes.length);
        FiberResult result = Native.analyse(buffer);
        ((Buffer) buffer).rewind();
        byte[] analysedBytes = new byte[buffer.remaining()];
        buffer.get(analysedBytes);
        byte[] paddedAnalysedBytes = ByteGroups.addPaddingBytes(analysedBytes);
        byte[] paddedSourceBytes = ByteGroups.addPaddingBytes(bytes);
        result.sourceBitmap = getBitmapFromBuffer(paddedSourceBytes, deviceProfile);
        result.analysisBitmap = getBitmapFromBuffer(paddedAnalysedBytes, deviceProfile);
        return result;
    }

    public static AnalysisParam getAnalysisParam() {
        return getAnalysisParamList().get(Native.getAnalysisParamIndex());
    }

    public static List<AnalysisParam> getAnalysisParamList() {
        String[] analysisParamArray = Native.getAnalysisParamArray();
        List<AnalysisParam> params = new ArrayList<>(analysisParamArray.length);
        for (String json : analysisParamArray) {
            params.add(AnalysisParam.fromJson(json));
        }
        return params;
    }

    /**
     * copyPixelsFromBuffer reads from the buffer's position, hence the rewind, and needs at least
     * width × height × 4 bytes for ARGB_8888; a 640 × 480 profile needs 1,228,800 bytes, or the
     * copy throws.
     */
    private static Bitmap getBitmapFromBuffer(byte[] bytes, DeviceProfile deviceProfile) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).rewind();
        Bitmap bitmap = Bitmap.createBitmap(deviceProfile.imageSize.first, deviceProfile.imageSize.second, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    public static ConnectorType getConnectorType() {
        return getInnerConnectorType();
    }

    public static List<ConnectorType> getConnectorTypeList() {
        return Arrays.asList(ConnectorType.values());
    }

    public static FiberCount getFiberConfiguration() {
        return FiberCount.values()[settings.getFiberConfigurationIndex()];
    }

    public static List<FiberCount> getFiberConfigurationList() {
        return Arrays.asList(FiberCount.values());
    }

    // The stored image holds the analysis view in its left half and the source view in its right half.
    public static FiberResult getFiberResultFromFile(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).rewind();
        FiberResult result = Native.getResultFromFile(buffer);
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Halving uses integer division, so odd widths lose a column: a 641-pixel image gives two
        // 320-pixel halves starting at x 0 and x 320, and column 640 is left out.
        result.analysisBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth() / 2, image.getHeight());
        result.sourceBitmap = Bitmap.createBitmap(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight());
        return result;
    }

    private static ConnectorType getInnerConnectorType() {
        // The connector has no native value of its own; it is rebuilt from the MPO flag and, only
        // in MPO mode, the stem-long flag.
        if (Native.isMPOMode()) {
            return Native.isStemLong() ? ConnectorType.MULTI_FIBER_DI1000PLUS : ConnectorType.MULTI_FIBER_DI1000;
        }
        return ConnectorType.SINGLE_FIBER;
    }

    public static FiberResult.TipType getTipType() {
        return FiberResult.TipType.values()[Native.getTipIndex()];
    }

    public static List<FiberResult.TipType> getTipTypeList() {
        List<FiberResult.TipType> tipTypes = new ArrayList<>();
        // The tips offered follow the current connector: two MPO tips for multi-fiber connectors,
        // and seven single-fiber tips otherwise.
        if (getConnectorType().isMultiFiber()) {
            tipTypes.add(FiberResult.TipType.mpoUPCType);
            tipTypes.add(FiberResult.TipType.mpoAPCType);
        } else {
            tipTypes.add(FiberResult.TipType.generalType);
            tipTypes.add(FiberResult.TipType.lcType);
            tipTypes.add(FiberResult.TipType.lcFemaleType);
            tipTypes.add(FiberResult.TipType.e2kType);
            tipTypes.add(FiberResult.TipType.e2kFemaleType);
            tipTypes.add(FiberResult.TipType.evolvAPC);
            tipTypes.add(FiberResult.TipType.lcApcFemaleShortExtended);
        }
        return tipTypes;
    }

    public static void initAnalyser(DeviceProfile deviceProfile) {
        // The vendor's ordinal is passed as the scope type, so the order of the vendor enum
        // matters to native code.
        Native.initAnalyser(deviceProfile.deviceVendor.ordinal(), deviceProfile.imageSize.first, deviceProfile.imageSize.second);
    }

    public static boolean isAutoCentering() {
        return settings.isAutoCentering();
    }

    public static boolean isAutoFreeze() {
        return settings.isAutoFreeze();
    }

    public static boolean isRectMode() {
        return Native.isRectMode();
    }

    public static boolean isShakeMode() {
        return Native.isShakeMode();
    }

    public static void load() {
    }

    public static void setAnalysisParam(AnalysisParam analysisParam) {
        List<AnalysisParam> analysisParamList = getAnalysisParamList();
        for (int i = 0; i < analysisParamList.size(); i++) {
            // The match uses value equality over all fields; if nothing matches, neither settings
            // nor native state changes.
            if (analysisParamList.get(i).equals(analysisParam)) {
                settings.setAnalysisParamIndex(i);
                Native.setAnalysisParamIndex(i);
                return;
            }
        }
    }

    public static void setAutoCentering(boolean enabled) {
        settings.setAutoCentering(enabled);
    }

    public static void setAutoFreeze(boolean enabled) {
        settings.setAutoFreeze(enabled);
    }

    public static void setConnectorType(ConnectorType connectorType) {
        // Returning early on an unchanged connector keeps the current tip, because the tip reset
        // below runs only on a real change.
        if (getConnectorType() == connectorType) {
            return;
        }
        setInnerConnectorType(connectorType);
        // Each connector change resets the tip to the first tip of its family: mpoUPCType for
        // multi-fiber and generalType for single-fiber.
        setTipType(connectorType != ConnectorType.SINGLE_FIBER ? FiberResult.TipType.mpoUPCType : FiberResult.TipType.generalType);
        settings.setConnectorTypeIndex(connectorType.ordinal());
    }

    public static byte[] setExifForScopeJpeg(byte[] jpeg, FiberResult fiberResult) {
        return Native.setExifForScopeJpeg(jpeg, fiberResult);
    }

    public static void setFiberConfiguration(FiberCount fiberCount) {
        settings.setFiberConfigurationIndex(fiberCount.ordinal());
    }

    private static void setInnerConnectorType(ConnectorType connectorType) {
        boolean multiFiber = connectorType != ConnectorType.SINGLE_FIBER;
        Native.setMPOMode(multiFiber);
        if (multiFiber) {
            // The stem flag is written only for multi-fiber connectors; for single fiber it keeps
            // its old value, which getInnerConnectorType then ignores.
            Native.setStemLong(ConnectorType.MULTI_FIBER_DI1000PLUS == connectorType);
        }
    }

    public static void setRectMode(boolean enabled) {
        // Settings are always written, but the native call runs only when the native mode differs.
        settings.setRectangle(enabled);
        if (isRectMode() != enabled) {
            Native.setRectMode(enabled);
        }
    }

    public static void setShakeMode(boolean enabled) {
        settings.setShake(enabled);
        if (isShakeMode() != enabled) {
            Native.setShakeMode(enabled);
        }
    }

    public static void setTipType(FiberResult.TipType tipType) {
        // The ordinal serves as both the saved index and the native tip index, so the order of
        // TipType is shared with native code and with stored settings.
        settings.setTipTypeIndex(tipType.ordinal());
        Native.setTipIndex(tipType.ordinal());
    }
}
