/*
 * Drives the scope result document screen through Navigator: showing one saved file, picking
 * fibres from a group grid, exporting the shown result as a table, and failing on a deleted file.
 * Each test saves results with ScopeFiles and result(), then starts the screen with startedBy. It
 * then polls with waitUntil, because the result layout becomes visible only after the document has
 * loaded.
 */
package documents

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selnovio.fiberanalyser.FiberResult.Conclusion
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.aldarex.document.AldarexDocumentActivity
import com.selnovio.fiberscopeapp.ui.aldarex.table.AldarexTableActivity
import document.FileDocument
import document.FolderDocument
import navigation.Navigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScreenTest {

    @After
    fun stop() = stopApp()

    /**
     * Reads a TextView's text as a String, so that the values of several views can be compared as
     * one list.
     */
    private fun AldarexDocumentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsASavedScopeFile() {
        val files = ScopeFiles()
        val node = files.save("a.jpg", result(Conclusion.FAIL, zoneB = false))
        // The controller is kept, not just the activity, so that its instance state can be saved
        // later and a new activity built from the same intent.
        val controller = startedBy(AldarexDocumentActivity::class.java) { Navigator.openAldarexDocument(it, FileDocument(node.locator)) }
        val activity = controller.get()
        waitUntil { activity.findViewById<View>(R.id.resultLayout).visibility == View.VISIBLE }

        // The toolbar title is the file name without its extension: a.jpg shows as a.
        assertEquals("a", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("FAIL", "Zone A", "Zone B", "Single fiber", "LC", "SM APC", "a", "J1", "C1", "F0", "T1"),
            listOf(R.id.conclusionText, R.id.zone1Text, R.id.zone2Text, R.id.connectorTypeText, R.id.tipTypeText,
                R.id.analysisParamText, R.id.labelText, R.id.jobIdText, R.id.cableIdText, R.id.fiberIdText, R.id.traceIdText)
                .map { activity.text(it) })
        // Zone B is drawn in holo red dark because the result was saved with zoneB false.
        assertEquals(activity.getColor(android.R.color.holo_red_dark), activity.findViewById<TextView>(R.id.zone2Text).currentTextColor)
        // A single file has no fibre grid, so resultList stays gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultList).visibility)
        // The left half of the saved image is the analysis image, the right half the source image.
        val analysis = activity.findViewById<ImageView>(R.id.analysisImage)
        assertEquals(64, (analysis.drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sourceImage).visibility)
        // Tapping the analysis image turns imageSwitch on and swaps which of the two images is
        // visible.
        analysis.performClick()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.imageSwitch).isChecked)
        assertEquals(View.GONE, analysis.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sourceImage).visibility)

        // Restored after the process was gone: the document is read again.
        val saved = android.os.Bundle().also { controller.saveInstanceState(it) }
        // A fresh activity built from the same intent with the saved bundle models a restart, so
        // the result has to be read from the file again.
        val restored = Robolectric.buildActivity(AldarexDocumentActivity::class.java, controller.intent).setup(saved).get()
        waitUntil { restored.findViewById<View>(R.id.resultLayout).visibility == View.VISIBLE }
        assertEquals("FAIL", restored.text(R.id.conclusionText))
    }

    @Test
    fun mpoGroupGridSelectsAFibre() {
        val files = ScopeFiles()
        val first = files.save("group/result1.jpg", result(Conclusion.PASS, index = 1, mpoSize = 4))
        val third = files.save("group/result3.jpg", result(Conclusion.FAIL, index = 3, mpoSize = 4, zoneB = false))
        // As the file browser opens the third fibre of the group: slot i holds fibre i + 1.
        val group = FolderDocument(arrayOf(FileDocument(first.locator), null, FileDocument(third.locator), null), files.node("group").locator, 2)
        val activity = startedBy(AldarexDocumentActivity::class.java) { Navigator.openAldarexDocument(it, group) }.get()
        val grid = activity.findViewById<RecyclerView>(R.id.resultList)
        // The test waits for all four cells, null slots included, before laying out the grid at
        // 1080 by 200 so that its children exist.
        waitUntil { grid.adapter!!.itemCount == 4 }
        grid.measure(0, 0); grid.layout(0, 0, 1080, 200)

        assertEquals(View.VISIBLE, grid.visibility)
        // Cells are numbered from 1, which matches the fibre numbers rather than the slot indexes.
        assertEquals(listOf("1", "2", "3", "4"), (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() })
        // For a group, the toolbar title is the folder name.
        assertEquals("group", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("result3", "FAIL", "Multi-fiber (DI-1000)", "MPO UPC"),
            listOf(R.id.labelText, R.id.conclusionText, R.id.connectorTypeText, R.id.tipTypeText).map { activity.text(it) })

        // Child 0 is the first fibre, and picking it replaces every field with result1's values,
        // including fiber id F1.
        grid.getChildAt(0).performClick()
        assertEquals(listOf("result1", "PASS", "F1"), listOf(R.id.labelText, R.id.conclusionText, R.id.fiberIdText).map { activity.text(it) })

        // A slot with no file shows that there is no data.
        grid.getChildAt(1).performClick()
        // emptyText and resultLayout swap visibility, so the fields of the fibre picked before are
        // hidden rather than left showing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyText).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultLayout).visibility)
    }

    @Test
    fun exportsTheTableOfTheSelectedResult() {
        val node = ScopeFiles().save("b.jpg", result(Conclusion.FAIL, zoneB = false))
        val activity = startedBy(AldarexDocumentActivity::class.java) { Navigator.openAldarexDocument(it, FileDocument(node.locator)) }.get()
        waitUntil { activity.findViewById<View>(R.id.resultLayout).visibility == View.VISIBLE }

        // The export button starts the table screen. The test takes the started intent from the
        // activity's shadow and builds that screen from it.
        activity.findViewById<View>(R.id.exportButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AldarexTableActivity::class.java.name, intent.component!!.className)
        val table = Robolectric.buildActivity(AldarexTableActivity::class.java, intent).setup().get()
        assertEquals("b", table.findViewById<Toolbar>(R.id.toolbar).title)
        // The table is HTML loaded into a WebView, and the shadow records the last
        // loadDataWithBaseURL call so its data can be searched.
        val html = shadowOf(table.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        // The FAIL heading is followed by a zone B row marked FAIL, which comes from saving the
        // result with zoneB false.
        assertTrue(html, html.contains("<h2>FAIL</h2><table><tr><td>B</td><td>FAIL</td></tr></table>"))
    }

    @Test
    fun aDocumentWhoseFileIsGoneShowsAnError() {
        val files = ScopeFiles()
        val node = files.save("gone.jpg", result(Conclusion.PASS))
        // The file is deleted after its node was saved, so the locator exists but points at
        // nothing.
        files.tree.file("gone.jpg").delete()
        val activity = startedBy(AldarexDocumentActivity::class.java) { Navigator.openAldarexDocument(it, FileDocument(node.locator)) }.get()

        // Loading fails, so the screen shows an Error toast and never shows the result layout.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultLayout).visibility)
        // No report is made of it either.
        ShadowToast.reset()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.generatePdf, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error" }
        // No report screen starts and the folder stays empty, so no PDF file was left behind.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(listOf<String>(), files.tree.dir.list()!!.toList())
    }
}
