/*
 * Checks the naming settings screen: its fields load from the measurement settings, are written
 * back when the screen is left by back or by the toolbar arrow, and the measure view model builds
 * its default file name from them. Settings are fetched from Koin on each access, so they belong
 * to the app started for the current test.
 */
package settings

import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.aldarex.AldarexMeasureViewModel
import app.prefs.AppSettings
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.aldarex.naming.AldarexNamingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The naming screen and what the measure screen reads from its settings. */
@RunWith(RobolectricTestRunner::class)
class NamingTest {

    @After
    fun stop() {
        stopApp()
    }

    /**
     * A getter, resolved against the current app on every read.
     */
    private val settings get() = GlobalContext.get().get<AppSettings>().measurementSettings

    @Test
    fun editsAreStoredOnBackAndTheMeasureScreenNamesResultsWithThem() {
        val activity = Robolectric.buildActivity(AldarexNamingActivity::class.java).setup().get()
        fun edit(id: Int) = activity.findViewById<EditText>(id)
        // Defaults of a fresh install: prefix default, counter 0 and the A-to-B direction switched
        // on.
        assertEquals("default", edit(R.id.namePrefixEdit).text.toString())
        assertEquals("0", edit(R.id.nameNumberEdit).text.toString())
        assertTrue(activity.findViewById<SwitchCompat>(R.id.directionABSwitch).isChecked)

        val texts = mapOf(R.id.namePrefixEdit to "Patch", R.id.jobIdEdit to "J1", R.id.cableIdEdit to "C2",
            R.id.fiberIdEdit to "F3", R.id.testIdEdit to "T4", R.id.connectorIdEdit to "K5",
            R.id.companyEdit to "Co", R.id.customerEdit to "Cu", R.id.operatorAEdit to "OpA",
            R.id.operatorBEdit to "OpB", R.id.locationAEdit to "LocA", R.id.locationBEdit to "LocB",
            R.id.commentsEdit to "dusty")
        // The text is set directly; nothing is stored until the screen is left.
        texts.forEach { (id, text) -> edit(id).setText(text) }
        edit(R.id.nameNumberEdit).setText("7")
        // One click flips each switch, and both are asserted off afterwards.
        listOf(R.id.nameDateSwitch, R.id.directionABSwitch).forEach { activity.findViewById<SwitchCompat>(it).performClick() }

        // Back stores the edits and finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val s = settings
        // The thirteen text fields are compared as one ordered list, so a mismatch shows which
        // field is wrong.
        assertEquals(listOf("Patch", "J1", "C2", "F3", "T4", "K5", "Co", "Cu", "OpA", "OpB", "LocA", "LocB", "dusty"),
            listOf(s.namePrefix, s.jobId, s.cableId, s.fiberId, s.testId, s.connectorId, s.company, s.customer,
                s.operatorA, s.operatorB, s.locationA, s.locationB, s.comments))
        assertEquals(7, s.nameNumber)
        assertTrue(s.isNameNumberEnable)
        assertFalse(s.isNameDateEnable)
        assertFalse(s.isDirectionAB)

        val measure = GlobalContext.get().get<AldarexMeasureViewModel>()
        // refreshAnalysisState rebuilds the default name from the settings: prefix Patch, counter
        // 7, with date naming off, gives Patch_7.
        measure.refreshAnalysisState()
        assertEquals("Patch_7", measure.defaultFileName.value)
    }

    @Test
    fun toolbarArrowSavesAndAnEmptyCounterKeepsTheStoredOne() {
        // Set before opening, so the counter field starts at 12.
        settings.nameNumber = 12
        val activity = Robolectric.buildActivity(AldarexNamingActivity::class.java).setup().get()
        // An empty counter field must leave the stored number as it was.
        activity.findViewById<EditText>(R.id.nameNumberEdit).setText("")
        // Numbering starts on, and one click turns it off.
        activity.findViewById<SwitchCompat>(R.id.nameNumberSwitch).performClick()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()

        assertTrue(activity.isFinishing)
        // The empty text gives no number, so the stored 12 is kept while the switch change is
        // still saved.
        assertEquals(12, settings.nameNumber)
        assertFalse(settings.isNameNumberEnable)
    }
}
