/*
 * Keeps all engine state in static fields that the setters fill and reset clears between tests.
 * newResult copies the scope, tip, rect and stem settings and the one-based parameter index into
 * every result. analyse reads paramIndex to pick its limits from the built-in and custom parameter
 * lists.
 */
package shadows;

import com.selnovio.fiberanalyser.AnalysisParam;
import com.selnovio.fiberanalyser.FiberResult;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analysis engine (the native library "fiberanalyser" behind
 * FiberAnalyser.Native), as a Robolectric shadow. It keeps the engine's state (connector flags,
 * tip, analysis parameter, rect and shake modes, scope and frame size) and analyses frames in a
 * plain way: pixels brighter than half scale are the fibre end face; with under 1 % of them there
 * is no fibre. Otherwise the bright disc is centred on their centroid, split into the zones A
 * (core), B (cladding), C (adhesive) and D (contact) by radius, and the dark spots inside it are
 * counted per zone (4-connected groups of dark pixels). A zone fails when it holds more spots
 * than the analysis parameter allows; the result is PASS when all pass, else FAIL. The analysis
 * image is the frame with the spots in red and the zone borders in green.
 * A saved result travels in the JPEG as a comment segment (0xFFFE) holding "FiberResult:" and the
 * result's fields as JSON.
 */
@Implements(className = "com.selnovio.fiberanalyser.FiberAnalyser$Native", isInAndroidSdk = false)
public class ShadowFiberAnalyserNative {

    private static final String SEGMENT_PREFIX = "FiberResult:";
    /** Zone borders as fractions of the disc radius: A, B, C, D. */
    private static final double[] ZONE_RADII = {0.25, 0.6, 0.8, 1.0};
    private static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new com.google.gson.ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(com.google.gson.FieldAttributes f) {
                    return f.getDeclaredClass() == android.graphics.Bitmap.class || f.getName().startsWith("__");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private static final String[] BUILT_IN_PARAMS = {
            param("SM UPC", "Single mode, UPC", false, false, new int[]{0, 3, 0}, new int[]{2, 5, 5}, new int[]{0, 0, -1}, new int[]{0, 0, -1}),
            param("SM APC", "Single mode, APC", false, true, new int[]{0, 3, 0}, new int[]{2, 5, 5}, new int[]{0, 0, -1}, new int[]{0, 0, -1}),
            param("MM", "Multimode", true, false, new int[]{0, 5, 4}, new int[]{2, 5, 8}, new int[]{0, 0, -1}, new int[]{0, 0, -1}),
    };

    private static final List<String> customParams = new ArrayList<>();
    private static boolean mpoMode;
    private static boolean stemLong;
    private static boolean rectMode;
    private static boolean shakeMode;
    private static int tipIndex;
    private static int paramIndex;
    private static int scopeType = FiberResult.AldarexType.UNKNOWN.ordinal();
    private static int width;
    private static int height;

    @Resetter
    public static void reset() {
        customParams.clear();
        mpoMode = false;
        stemLong = false;
        rectMode = false;
        shakeMode = false;
        tipIndex = 0;
        paramIndex = 0;
        scopeType = FiberResult.AldarexType.UNKNOWN.ordinal();
        width = 0;
        height = 0;
    }

    private static String param(String shortName, String fullName, boolean multi, boolean apc,
                                int[] core, int[] cladding, int[] adhesive, int[] contact) {
        return "{\"shortName\":\"" + shortName + "\",\"fullName\":\"" + fullName + "\",\"isMultiMode\":" + multi
                + ",\"isAPCMode\":" + apc + ",\"limitsDef\":{" + limit("core", core) + "," + limit("cladding", cladding)
                + "," + limit("adhesive", adhesive) + "," + limit("contact", contact) + "}}";
    }

    private static String limit(String name, int[] l) {
        return "\"" + name + "\":{\"sizeMin\":" + l[0] + ",\"sizeMax\":" + l[1] + ",\"countMax\":" + l[2] + "}";
    }

    @Implementation
    protected static void addCustomAnalysisParamArray(String[] jsonArray) {
        for (String json : jsonArray)
            if (!customParams.contains(json))
                customParams.add(json);
    }

    @Implementation
    protected static String[] getAnalysisParamArray() {
        List<String> all = new ArrayList<>();
        for (String json : BUILT_IN_PARAMS)
            all.add(json);
        all.addAll(customParams);
        return all.toArray(new String[0]);
    }

    @Implementation
    protected static int getAnalysisParamIndex() {
        return paramIndex;
    }

    @Implementation
    protected static void setAnalysisParamIndex(int index) {
        paramIndex = index;
    }

    @Implementation
    protected static int getTipIndex() {
        return tipIndex;
    }

    @Implementation
    protected static void setTipIndex(int index) {
        tipIndex = index;
    }

    @Implementation
    protected static void initAnalyser(int scope, int frameWidth, int frameHeight) {
        scopeType = scope;
        width = frameWidth;
        height = frameHeight;
    }

    @Implementation
    protected static boolean isMPOMode() {
        return mpoMode;
    }

    @Implementation
    protected static void setMPOMode(boolean enabled) {
        mpoMode = enabled;
    }

    @Implementation
    protected static boolean isStemLong() {
        return stemLong;
    }

    @Implementation
    protected static void setStemLong(boolean enabled) {
        stemLong = enabled;
    }

    @Implementation
    protected static boolean isRectMode() {
        return rectMode;
    }

    @Implementation
    protected static void setRectMode(boolean enabled) {
        rectMode = enabled;
    }

    @Implementation
    protected static boolean isShakeMode() {
        return shakeMode;
    }

    @Implementation
    protected static void setShakeMode(boolean enabled) {
        shakeMode = enabled;
    }

    /**
     * The buffer holds width × height RGB pixels; the analysis image is written back into it.
     */
    @Implementation
    protected static FiberResult analyse(ByteBuffer buffer) {
        int pixels = buffer.capacity() / 3;
        int w = width, h = height;
        if (w * h != pixels) {
            // Not initialised for this frame: take the 4:3 frame of that many pixels.
            h = (int) Math.round(Math.sqrt(pixels * 3.0 / 4.0));
            w = h == 0 ? 0 : pixels / h;
        }
        int[] luminance = new int[w * h];
        long sumX = 0, sumY = 0, bright = 0;
        for (int i = 0; i < w * h; i++) {
            int r = buffer.get(i * 3) & 0xFF, g = buffer.get(i * 3 + 1) & 0xFF, b = buffer.get(i * 3 + 2) & 0xFF;
            luminance[i] = (r * 299 + g * 587 + b * 114) / 1000;
            if (luminance[i] >= 128) {
                bright++;
                sumX += i % w;
                sumY += i / w;
            }
        }
        FiberResult result = newResult();
        if (w * h == 0 || bright * 100 < (long) w * h) {
            result.conclusion = FiberResult.Conclusion.NO_FIBER.ordinal();
            result.tableHTML = "No data";
            return result;
        }
        double cx = (double) sumX / bright, cy = (double) sumY / bright;
        // The disc holds the bright pixels and the dark spots inside them.
        double radius = 0;
        for (int i = 0; i < w * h; i++)
            if (luminance[i] >= 128)
                radius = Math.max(radius, Math.hypot(i % w - cx, i / w - cy));
        result.centerX = Math.round(cx);
        result.centerY = Math.round(cy);

        int[] spots = new int[4];
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || luminance[start] >= 64 || zoneOf(start, w, cx, cy, radius) < 0)
                continue;
            // Flood-fill one dark spot; it belongs to the zone of its first pixel.
            int zone = zoneOf(start, w, cx, cy, radius);
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top];
                buffer.put(p * 3, (byte) 255).put(p * 3 + 1, (byte) 0).put(p * 3 + 2, (byte) 0);
                int x = p % w, y = p / w;
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && luminance[q] < 64 && zoneOf(q, w, cx, cy, radius) >= 0) {
                        seen[q] = true;
                        stack[top++] = q;
                    }
                }
            }
            spots[zone]++;
        }
        for (int i = 0; i < w * h; i++) {
            double d = Math.hypot(i % w - cx, i / w - cy);
            for (double zoneRadius : ZONE_RADII)
                if (Math.abs(d - zoneRadius * radius) < 0.5)
                    buffer.put(i * 3, (byte) 0).put(i * 3 + 1, (byte) 255).put(i * 3 + 2, (byte) 0);
        }

        AnalysisParam.LimitsDef limits = AnalysisParam.fromJson(getAnalysisParamArray()[paramIndex]).limitsDef;
        int[] allowed = {limits.core.countMax, limits.cladding.countMax, limits.adhesive.countMax, limits.contact.countMax};
        boolean[] pass = new boolean[4];
        StringBuilder table = new StringBuilder("<table><tr><th>Zone</th><th>Defects</th><th>Allowed</th><th>Result</th></tr>");
        for (int z = 0; z < 4; z++) {
            pass[z] = allowed[z] < 0 || spots[z] <= allowed[z];
            table.append("<tr><td>").append((char) ('A' + z)).append("</td><td>").append(spots[z])
                    .append("</td><td>").append(allowed[z] < 0 ? "any" : String.valueOf(allowed[z]))
                    .append("</td><td>").append(pass[z] ? "PASS" : "FAIL").append("</td></tr>");
        }
        table.append("</table>");
        result.isPassAZone = pass[0];
        result.isPassBZone = pass[1];
        result.isPassCZone = pass[2];
        result.isPassDZone = pass[3];
        result.aDefectSignificantCount = spots[0];
        result.bDefectSignificantCount = spots[1];
        result.dDefectSignificantCount = spots[3];
        result.conclusion = (pass[0] && pass[1] && pass[2] && pass[3] ? FiberResult.Conclusion.PASS : FiberResult.Conclusion.FAIL).ordinal();
        result.tableHTML = table.toString();
        return result;
    }

    /** The zone (0..3) of pixel i, or -1 outside the disc. */
    private static int zoneOf(int i, int w, double cx, double cy, double radius) {
        double d = Math.hypot(i % w - cx, i / w - cy);
        for (int z = 0; z < ZONE_RADII.length; z++)
            if (d <= ZONE_RADII[z] * radius)
                return z;
        return -1;
    }

    private static FiberResult newResult() {
        FiberResult result = new FiberResult();
        result.isValid = true;
        result.scope = scopeType;
        result.tipTypeIndex = tipIndex;
        // Results count analysis parameters from 1 (FiberResult.getAnalysisParam).
        result.analysisParamIndex = paramIndex + 1;
        result.isRectMode = rectMode;
        result.vs500ZoomBig = stemLong;
        result.measurementDate = System.currentTimeMillis();
        return result;
    }

    /**
     * Returns the JPEG with a comment segment, right after its start marker, holding the result.
     */
    @Implementation
    protected static byte[] setExifForScopeJpeg(byte[] jpeg, FiberResult fiberResult) {
        byte[] text = (SEGMENT_PREFIX + GSON.toJson(fiberResult)).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + text.length + 4);
        out.write(jpeg, 0, 2);
        out.write(0xFF);
        out.write(0xFE);
        out.write((text.length + 2) >> 8);
        out.write((text.length + 2) & 0xFF);
        out.write(text, 0, text.length);
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    /**
     * Reads the result that setExifForScopeJpeg stored; a JPEG without one gives an invalid
     * result with no information.
     */
    @Implementation
    protected static FiberResult getResultFromFile(ByteBuffer buffer) {
        byte[] jpeg = new byte[buffer.capacity()];
        buffer.rewind();
        buffer.get(jpeg);
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            if (marker == 0xFE) {
                String text = new String(jpeg, pos + 4, length - 2, StandardCharsets.UTF_8);
                if (text.startsWith(SEGMENT_PREFIX))
                    return GSON.fromJson(text.substring(SEGMENT_PREFIX.length()), FiberResult.class);
            }
            if (marker == 0xDA)
                break;
            pos += 2 + length;
        }
        FiberResult result = new FiberResult();
        result.tableHTML = "No data";
        return result;
    }
}
