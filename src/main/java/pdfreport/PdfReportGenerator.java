/*
 * Generates a PDF by building a native PDF reporter with a TrueType font taken from the app's raw
 * resources and returning the serialized reporter output as a byte array. The base class's
 * generate calls createReporter, which calls extractFontFile each time, and then calls bindReport
 * and buildResult in that order. The pageOrientation given at construction goes unchanged to every
 * reporter this instance creates.
 */
package pdfreport;

import android.content.Context;

import com.selnovio.fiberscopeapp.R;
import com.selnovio.report.ResourcesLoader;
import com.selnovio.report.impl.TreportC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import reporting.ReportException;
import util.StreamUtils;

/**
 * Produces PDF bytes through the native reporter; the font file and page orientation are fixed per
 * generator instance.
 */
public class PdfReportGenerator extends ReportGenerator<PdfReportGenerator.PdfResult>{
    /**
     * Holds the serialized PDF bytes returned by the native serializer; they are passed in by
     * reference and stored without being copied.
     */
    public static class PdfResult {
        public final byte[] data;
        PdfResult(final byte[] data) {
            this.data = data;
        }
    }

    /**
     * Passed as is to TreportC.makePdfReporter; no value is checked here.
     */
    private int pageOrientation;

    public PdfReportGenerator(final int pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    // Copies the bundled font to internal storage on first use and reuses the copy afterwards.
    private File extractFontFile() throws ReportException {
        final Context context = ResourcesLoader.get().getContext();
        final File filesDir = context.getFilesDir();
        final File requestedFontFile = new File(filesDir, "unifont.ttf");

        // Only a regular file counts as the cached copy, so a directory at that path leads to a
        // fresh extraction attempt.
        if (requestedFontFile.exists() && requestedFontFile.isFile()) {
            return requestedFontFile;
        }

        InputStream is = null;
        FileOutputStream os = null;

        try {
            is = context.getResources().openRawResource(R.raw.unifont);
            // openFileOutput writes into the same files directory that requestedFontFile points
            // at, so the returned File names the copied font.
            os = context.openFileOutput("unifont.ttf", Context.MODE_PRIVATE);
            StreamUtils.copy(is, os);
        } catch (IOException e) {
            // A partial copy would pass the exists check above on every later call.
            requestedFontFile.delete();
            throw new ReportException("can't put font to internal storage", e);
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
        }

        return requestedFontFile;
    }

    @Override
    protected void bindReport(final long reporterHandle, final Report report) {
        // Report.bindReporter only checks that the handle is nonzero and the generator is not
        // null; it stores neither.
        report.bindReporter(reporterHandle, this);
    }

    @Override
    protected long createReporter() throws ReportException {
        // The font path is the internal-storage copy, and EMBED_FONT_SUBSET is passed so the
        // native reporter embeds the font as a subset.
        return TreportC.makePdfReporter(extractFontFile().toString(),
                                        TreportC.EMBED_FONT_SUBSET,
                                        pageOrientation);
    }

    @Override
    protected PdfResult buildResult(final long reporterHandle) throws ReportException {
        if (reporterHandle == 0L) {
            throw new IllegalStateException("wrong reporter");
        }

        final byte[] data = TreportC.serializePdfReporterResults(reporterHandle);
        // A null result from the native serializer means the reporter produced no output, so it is
        // reported as a checked ReportException.
        if (data == null) {
            throw new ReportException("can't serialize report");
        }
        return new PdfResult(data);
    }

}
