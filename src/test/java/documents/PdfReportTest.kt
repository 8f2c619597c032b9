/*
 * Tests PDF reports in three ways: generating one for a group from the document screen, failing
 * when the report engine cannot load, and showing a PDF in the report screen. The last test also
 * checks that the page is kept across recreation and restore. Generation is triggered through the
 * toolbar menu, and the intent for ReportDocumentActivity is read from the activity's shadow.
 * PDFBox checks the generated files and also writes a three-colour test PDF, whose pages are told
 * apart by the pixel at the centre of the view.
 */
package documents

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.selnovio.fiberanalyser.FiberResult.Conclusion
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.aldarex.document.AldarexDocumentActivity
import com.selnovio.fiberscopeapp.ui.report.ReportDocumentActivity
import document.FileDocument
import document.FolderDocument
import document.ReportDocument
import navigation.Navigator
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import shadows.ShadowTreportC
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfReportTest {

    @After
    fun stop() = stopApp()

    private fun generate(activity: Activity) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.generatePdf, 0)

    @Test
    fun generatesThePdfOfAGroupBesideItAndOpensIt() {
        val files = ScopeFiles()
        val first = files.save("group/result1.jpg", result(Conclusion.PASS, index = 1, mpoSize = 3))
        val second = files.save("group/result2.jpg", result(Conclusion.FAIL, index = 2, mpoSize = 3, zoneB = false))
        val group = FolderDocument(arrayOf(FileDocument(first.locator), FileDocument(second.locator), null), files.node("group").locator, 0)
        // The screen is opened for a result with request code 1, so the result it returns can be
        // checked at the end.
        val activity = startedBy(AldarexDocumentActivity::class.java) { Navigator.openAldarexDocumentForResult(it, group, 1) }.get()

        // The second run must not overwrite the first: the same group yields group.pdf and then
        // group (1).pdf beside it.
        for (name in listOf("group.pdf", "group (1).pdf")) {
            generate(activity)
            // The report is made later, so the test waits for a started activity before taking it.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(ReportDocumentActivity::class.java.name, intent.component!!.className)
            val report = intent.getSerializableExtra("document") as ReportDocument
            assertEquals(name.removeSuffix(".pdf"), report.title)
            PDDocument.load(files.tree.file(name)).use { pdf ->
                assertEquals(2, pdf.numberOfPages)
                // The logo and the scope image on each page.
                assertEquals(2, pdf.getPage(1).resources.xObjectNames.count())
                val text = PDFTextStripper().getText(pdf)
                assertTrue(text, text.contains("result1\nResult: PASS") && text.contains("result2\nResult: FAIL"))
            }
            // The report screen opens the saved file.
            val screen = Robolectric.buildActivity(ReportDocumentActivity::class.java, intent).setup().get()
            assertEquals(name.removeSuffix(".pdf"), screen.findViewById<Toolbar>(R.id.toolbar).title)
        }
        // Across both runs, every report engine handle must be released, so the count of live
        // handles that ShadowTreportC gives must be zero.
        assertEquals(0, ShadowTreportC.liveHandles())

        // The caller learns that a PDF was made.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** The report engine's libraries are not there: loading them fails. */
    @Implements(className = "com.selnovio.report.impl.TreportC", isInAndroidSdk = false)
    class MissingReportEngine {
        /**
         * The replaced method is static, so it sits in a companion object with JvmStatic for
         * Robolectric to match it. isInAndroidSdk false lets the shadow apply to a class of the
         * app named by string.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun makeScopeReportInput(): Long = throw UnsatisfiedLinkError("no treportc in java.library.path")
        }
    }

    /**
     * Config applies the failing shadow to this test only.
     */
    @Test
    @Config(shadows = [MissingReportEngine::class])
    fun withoutTheReportEngineTheScreenReportsAnError() {
        val node = ScopeFiles().save("a.jpg", result(Conclusion.PASS))
        val activity = startedBy(AldarexDocumentActivity::class.java) { Navigator.openAldarexDocumentForResult(it, FileDocument(node.locator), 1) }.get()
        waitUntil { activity.findViewById<android.view.View>(R.id.resultLayout).visibility == android.view.View.VISIBLE }

        generate(activity)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error" }
        // With loading failed, an Error toast shows and no report screen starts.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Sends a down at 90% of the width, a move to 50% and an up at 10%, 20 ms apart at mid height.
     * This leftward drag moves PDFView to page 1.
     */
    private fun swipeLeft(view: PDFView) {
        val t = SystemClock.uptimeMillis()
        val y = view.height / 2f
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.1f).forEachIndexed { i, (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, view.width * x, y, 0))
        }
    }

    /** The colour at the middle of the page shown. */
    private fun PDFView.shownColour(): Int {
        // createBitmap needs a width and height above zero, which is why the waits check the width
        // first.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap.getPixel(width / 2, height / 2)
    }

    @Test
    fun reportScreenShowsThePdfAndKeepsItsPage() {
        val files = ScopeFiles()
        // Builds a three-page A4 PDF with each page filled in one colour, red, blue then green, so
        // the centre pixel shows which page is on screen.
        PDDocument().use { pdf ->
            for (colour in listOf(Color.RED, Color.BLUE, Color.GREEN)) {
                val page = PDPage(PDRectangle.A4).also { pdf.addPage(it) }
                PDPageContentStream(pdf, page).use {
                    // PDFBox takes a java.awt.Color, and that constructor reads the packed Android
                    // colour int as RGB, ignoring the alpha byte.
                    it.setNonStrokingColor(java.awt.Color(colour))
                    it.addRect(0f, 0f, page.mediaBox.width, page.mediaBox.height)
                    it.fill()
                }
            }
            pdf.save(files.tree.file("report.pdf"))
        }
        val controller = startedBy(ReportDocumentActivity::class.java) { Navigator.openReportDocument(it, ReportDocument(files.node("report.pdf").locator)) }
        // This is a function rather than a value because recreate replaces the activity and its
        // views.
        val view = { controller.get().findViewById<PDFView>(R.id.pdfView) }
        waitUntil { view().width > 0 && view().shownColour() == Color.RED }
        assertEquals("report", controller.get().findViewById<Toolbar>(R.id.toolbar).title)

        swipeLeft(view())
        assertEquals(1, view().currentPage)
        assertEquals(Color.BLUE, view().shownColour())

        // recreate keeps the controller but builds a new activity, and the page must still be 1.
        controller.recreate()
        waitUntil { view().width > 0 && view().shownColour() == Color.BLUE }
        assertEquals(1, view().currentPage)

        // Restored after the process was gone.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        // Only the saved bundle carries the page into the activity built from this new controller.
        val restoredController = Robolectric.buildActivity(ReportDocumentActivity::class.java, controller.intent).setup(saved)
        val restored = restoredController.get()
        val restoredView = restored.findViewById<PDFView>(R.id.pdfView)
        waitUntil { restoredView.width > 0 && restoredView.shownColour() == Color.BLUE }
        assertEquals(1, restoredView.currentPage)

        // With its view gone (the screen on the back stack) the state saves without a page
        restored.supportFragmentManager.run {
            // executePendingTransactions performs the replace at once, so the report fragment's
            // view is destroyed before the state is saved.
            beginTransaction().replace(R.id.fragment_container, Fragment()).addToBackStack(null).commit()
            executePendingTransactions()
        }
        // The test passes only if saving the state does not throw while the view is gone.
        restoredController.saveInstanceState(Bundle())
    }
}
