/*
 * Every object the callers make lives in one static map under a number from a shared counter, and
 * the Resetter empties both between tests, so handles restart at 1. Lookups check the stored kind,
 * so a wrong or freed handle gives 0 or null rather than an exception. generateReport accepts the
 * report and the reporter in either order and keeps the PDF bytes on the reporter, where
 * serializePdfReporterResults reads them. Scope data is accepted only when it starts with the JPEG
 * start-of-image bytes, and the result lines come from comment segments found before the scan
 * data. liveHandles lets a test check that everything made was freed.
 */
package shadows;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the report engine (the native libraries "treport"/"treportc" behind
 * com.selnovio.report.impl.TreportC), as a Robolectric shadow, for the scope-report path the app
 * calls: a scope report input collects the scope JPEGs by name and a logo (RGBA pixels, with the
 * width and height the callers pass), a scope report is made from it, and a PDF reporter (font file,
 * font embedding mode, page orientation) generates it with PDFBox: one page per scope file with the
 * logo, the file's name, its image and the result it carries (the comment segment that the
 * analysis engine's stand-in writes), in the reporter's font. Handles are numbers from one counter;
 * a failed call returns 0 as the engine does.
 */
@Implements(className = "com.selnovio.report.impl.TreportC", isInAndroidSdk = false)
public class ShadowTreportC {

    private static final Map<Long, Object> handles = new HashMap<>();
    private static long lastHandle;

    private static final class ScopeInput {
        final List<String> names = new ArrayList<>();
        final List<byte[]> images = new ArrayList<>();
        BufferedImage logo;
    }

    private static final class ScopeReport {
        final ScopeInput input;

        ScopeReport(ScopeInput input) {
            this.input = input;
        }
    }

    private static final class PdfReporter {
        final String fontPath;
        final int fontEmbedMode;
        final int orientation;
        byte[] result;

        PdfReporter(String fontPath, int fontEmbedMode, int orientation) {
            this.fontPath = fontPath;
            this.fontEmbedMode = fontEmbedMode;
            this.orientation = orientation;
        }
    }

    @Resetter
    public static void reset() {
        handles.clear();
        lastHandle = 0;
    }

    /** How many reports, inputs and reporters are made and not yet freed. */
    public static int liveHandles() {
        return handles.size();
    }

    private static long put(Object value) {
        handles.put(++lastHandle, value);
        return lastHandle;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object value = handles.get(handle);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Implementation
    protected static long makeScopeReportInput() {
        return put(new ScopeInput());
    }

    @Implementation
    protected static int addScopeDataToScopeReportInput(long reportInput, String scopeName, byte[] scopeData) {
        ScopeInput input = get(reportInput, ScopeInput.class);
        if (input == null || scopeData == null || scopeData.length < 4 || (scopeData[0] & 0xFF) != 0xFF || (scopeData[1] & 0xFF) != 0xD8)
            return 0;
        input.names.add(scopeName);
        input.images.add(scopeData);
        return 1;
    }

    /** The pixels are RGBA, width × height of them, as ReportInput hands them over. */
    @Implementation
    protected static int setReportInputLogoImageData(long reportInput, byte[] imageData, int width, int height) {
        ScopeInput input = get(reportInput, ScopeInput.class);
        if (input == null || width <= 0 || height <= 0 || imageData == null || imageData.length < width * height * 4)
            return 0;
        BufferedImage logo = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) {
            int r = imageData[i * 4] & 0xFF, g = imageData[i * 4 + 1] & 0xFF, b = imageData[i * 4 + 2] & 0xFF, a = imageData[i * 4 + 3] & 0xFF;
            logo.setRGB(i % width, i / width, (a << 24) | (r << 16) | (g << 8) | b);
        }
        input.logo = logo;
        return 1;
    }

    @Implementation
    protected static long makeScopeReport(long reportInput) {
        ScopeInput input = get(reportInput, ScopeInput.class);
        return input == null ? 0 : put(new ScopeReport(input));
    }

    @Implementation
    protected static long makePdfReporter(String fontPath, int fontEmbedMode, int orientation) {
        return new File(fontPath).isFile() ? put(new PdfReporter(fontPath, fontEmbedMode, orientation)) : 0;
    }

    /** The report and the reporter, each known by its kind. */
    @Implementation
    protected static int generateReport(long first, long second) {
        ScopeReport report = get(first, ScopeReport.class) != null ? get(first, ScopeReport.class) : get(second, ScopeReport.class);
        PdfReporter reporter = get(first, PdfReporter.class) != null ? get(first, PdfReporter.class) : get(second, PdfReporter.class);
        if (report == null || reporter == null || report.input.images.isEmpty())
            return 0;
        try (PDDocument document = new PDDocument(); FileInputStream fontFile = new FileInputStream(reporter.fontPath)) {
            PDType0Font font = PDType0Font.load(document, fontFile, reporter.fontEmbedMode != 0);
            PDRectangle size = reporter.orientation == 1
                    ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()) : PDRectangle.A4;
            PDImageXObject logo = report.input.logo == null ? null : LosslessFactory.createFromImage(document, report.input.logo);
            for (int i = 0; i < report.input.images.size(); i++) {
                PDPage page = new PDPage(size);
                document.addPage(page);
                PDImageXObject image = JPEGFactory.createFromByteArray(document, report.input.images.get(i));
                float margin = 36, top = size.getHeight() - margin;
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    if (logo != null) {
                        float logoHeight = 40, logoWidth = logo.getWidth() * logoHeight / logo.getHeight();
                        content.drawImage(logo, margin, top - logoHeight, logoWidth, logoHeight);
                        top -= logoHeight + 16;
                    }
                    top = text(content, font, 16, margin, top, report.input.names.get(i));
                    float width = size.getWidth() - 2 * margin;
                    float height = Math.min(image.getHeight() * width / image.getWidth(), top - margin - 120);
                    float drawnWidth = image.getWidth() * height / image.getHeight();
                    content.drawImage(image, margin, top - height - 8, drawnWidth, height);
                    top -= height + 24;
                    for (String line : resultLines(report.input.images.get(i)))
                        top = text(content, font, 11, margin, top, line);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            reporter.result = out.toByteArray();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static float text(PDPageContentStream content, PDType0Font font, float size, float x, float top, String line) throws java.io.IOException {
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(x, top - size);
        content.showText(line);
        content.endText();
        return top - size * 1.5f;
    }

    private static final String[] CONCLUSIONS = {"No information", "PASS", "FAIL", "No centre", "No focus", "No fibre", "Shake"};
    private static final Pattern FIELD = Pattern.compile("\"(conclusion|isPass[ABCD]Zone)\":(\\w+)");

    /** The conclusion and zone results of the result the JPEG carries, if any. */
    private static List<String> resultLines(byte[] jpeg) {
        List<String> lines = new ArrayList<>();
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF && (jpeg[pos + 1] & 0xFF) != 0xDA) {
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            if ((jpeg[pos + 1] & 0xFF) == 0xFE) {
                Matcher m = FIELD.matcher(new String(jpeg, pos + 4, length - 2, StandardCharsets.UTF_8));
                while (m.find()) {
                    if (m.group(1).equals("conclusion")) {
                        int c = Integer.parseInt(m.group(2));
                        lines.add(0, "Result: " + (c >= 0 && c < CONCLUSIONS.length ? CONCLUSIONS[c] : "?"));
                    } else {
                        lines.add("Zone " + m.group(1).charAt(6) + ": " + (m.group(2).equals("true") ? "PASS" : "FAIL"));
                    }
                }
            }
            pos += 2 + length;
        }
        return lines;
    }

    @Implementation
    protected static byte[] serializePdfReporterResults(long pdfReporter) {
        PdfReporter reporter = get(pdfReporter, PdfReporter.class);
        return reporter == null ? null : reporter.result;
    }

    @Implementation
    protected static void freeReporter(long reporter) {
        handles.remove(reporter);
    }

    @Implementation
    protected static void freeReportInput(long reportInput) {
        handles.remove(reportInput);
    }

    @Implementation
    protected static void freeReport(long report) {
        handles.remove(report);
    }
}
