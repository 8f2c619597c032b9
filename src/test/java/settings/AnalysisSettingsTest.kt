/*
 * Exercises the analysis settings screen and its four picker activities against a shadowed native
 * analyser engine. Each test opens an activity with open, taps list rows with tap and reads the
 * effect back from FiberAnalyser. restart resets the shadow engine and initialises it again from
 * app storage, so a value that survives it proves it was persisted and not just held in memory.
 * Choices that delete results go through a warning answered by answerWarning; cancelling it must
 * leave both the analyser and the checked row unchanged.
 */
package settings

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import app.dialog.AlertDialogFragment
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberCount
import com.selnovio.fiberanalyser.FiberResult.TipType
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexAnalysisActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexAnalysisParamActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexConfigurationActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexConnectorTypeActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexTipTypeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowFiberAnalyserNative

/** The analysis settings screen and its pickers, as Navigator starts them. */
@RunWith(RobolectricTestRunner::class)
class AnalysisSettingsTest {

    /**
     * Getters, so every access resolves against the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun stop() {
        stopApp()
        // The shadow engine keeps static state that outlives the app; resetting it stops a changed
        // connector or switch from leaking into the next test.
        ShadowFiberAnalyserNative.reset()
    }

    /** A new run of the app: a fresh engine, then what App.onCreate does with it. */
    private fun restart() {
        // Clearing the shadow's memory first means Init can only restore values the app stored.
        ShadowFiberAnalyserNative.reset()
        FiberAnalyser.Init(app)
    }

    /**
     * setup takes the activity to resumed, so its list adapter is filled before a row is tapped.
     */
    private fun <A : Activity> open(type: Class<A>): A = Robolectric.buildActivity(type).setup().get()

    /**
     * Lays the ListView out in a phone-sized frame so getChildAt finds row views; without this the
     * list has no children.
     */
    private fun Activity.list() = findViewById<ListView>(R.id.listView).apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    private fun Activity.tap(position: Int) {
        val list = list()
        // performItemClick goes through the list's item-click listener as a real tap would; idling
        // lets any dialog it shows attach.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the delete-results warning, which must be showing, with the given button. */
    private fun FragmentActivity.answerWarning(button: Int) {
        // The cast throws if no warning is attached, so an absent warning fails the test here.
        val fragment = supportFragmentManager.findFragmentByTag(AlertDialogFragment.tag) as AlertDialogFragment
        val dialog = fragment.dialog as AlertDialog
        // Matching the message makes sure the dialog is the delete-results warning and not some
        // other alert.
        assertEquals(getString(R.string.message_aldarex_delete_results), shadowOf(dialog).message.toString())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks only whether a fragment with the tag is present; used to prove that no warning
     * appeared.
     */
    private fun FragmentActivity.warningShown() = supportFragmentManager.findFragmentByTag(AlertDialogFragment.tag) != null

    @Test
    fun screenShowsTheAnalyserAndItsSwitchesChangeItAndAreKept() {
        val activity = open(AldarexAnalysisActivity::class.java)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun switch(id: Int) = activity.findViewById<SwitchCompat>(id)
        // A fresh engine shows single fibre, general tip and SM UPC; with single fibre the
        // configuration row is hidden.
        assertEquals("Single fiber", text(R.id.connectorTypeValue))
        assertEquals("General", text(R.id.tipTypeValue))
        assertEquals("SM UPC", text(R.id.analysisParamValue))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.singleFiberRow).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fiberConfigurationRow).visibility)

        listOf(R.id.rectModeSwitch, R.id.autoCenteringSwitch, R.id.autoFreezeSwitch, R.id.shakeModeSwitch)
            .forEach { assertFalse(switch(it).isChecked); switch(it).performClick() }
        assertTrue(FiberAnalyser.isRectMode() && FiberAnalyser.isShakeMode())
        assertTrue(FiberAnalyser.isAutoCentering() && FiberAnalyser.isAutoFreeze())

        // The engine is checked first, then a new screen must show every switch checked from the
        // restored engine.
        restart()
        assertTrue(FiberAnalyser.isRectMode() && FiberAnalyser.isShakeMode())
        val again = open(AldarexAnalysisActivity::class.java)
        listOf(R.id.rectModeSwitch, R.id.autoCenteringSwitch, R.id.autoFreezeSwitch, R.id.shakeModeSwitch)
            .forEach { assertTrue(again.findViewById<SwitchCompat>(it).isChecked) }
    }

    @Test
    fun eachRowOpensItsPickerAndAMultiFibreConnectorShowsTheConfiguration() {
        // Setting the connector and count before opening makes the screen render its multi-fibre
        // state.
        FiberAnalyser.setConnectorType(ConnectorType.MULTI_FIBER_DI1000)
        FiberAnalyser.setFiberConfiguration(FiberCount.FIBERx12)
        val activity = open(AldarexAnalysisActivity::class.java)
        assertEquals("[ 12 ]", activity.findViewById<TextView>(R.id.fiberConfigurationValue).text.toString())
        assertEquals("MPO UPC", activity.findViewById<TextView>(R.id.tipTypeValue).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.singleFiberRow).visibility)

        // Each row starts its own picker; nextStartedActivity takes one intent per row, so every
        // click is matched against the activity it started.
        mapOf(R.id.connectorTypeRow to AldarexConnectorTypeActivity::class.java,
            R.id.tipTypeRow to AldarexTipTypeActivity::class.java,
            R.id.fiberConfigurationRow to AldarexConfigurationActivity::class.java,
            R.id.analysisParamRow to AldarexAnalysisParamActivity::class.java).forEach { (row, picker) ->
            activity.findViewById<View>(row).performClick()
            assertEquals(picker.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun connectorPickerWarnsBeforeSingleFibreAndItsCancelKeepsTheConnector() {
        val activity = open(AldarexConnectorTypeActivity::class.java)
        // Moving between multi-fibre types shows no warning, and the tip follows the connector to
        // MPO UPC.
        activity.tap(ConnectorType.MULTI_FIBER_DI1000PLUS.ordinal)
        assertFalse(activity.warningShown())
        assertEquals(ConnectorType.MULTI_FIBER_DI1000PLUS, FiberAnalyser.getConnectorType())
        assertEquals(TipType.mpoUPCType, FiberAnalyser.getTipType())

        activity.tap(ConnectorType.SINGLE_FIBER.ordinal)
        // Single fibre triggers the warning; cancelling keeps the connector and moves the row
        // check back to it.
        activity.answerWarning(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ConnectorType.MULTI_FIBER_DI1000PLUS, FiberAnalyser.getConnectorType())
        assertEquals(ConnectorType.MULTI_FIBER_DI1000PLUS.ordinal, activity.list().checkedItemPosition)

        restart()
        assertEquals(ConnectorType.MULTI_FIBER_DI1000PLUS, FiberAnalyser.getConnectorType())

        val again = open(AldarexConnectorTypeActivity::class.java)
        // On a new screen, confirming the warning switches to single fibre, and the tip resets to
        // general.
        again.tap(ConnectorType.SINGLE_FIBER.ordinal)
        again.answerWarning(DialogInterface.BUTTON_POSITIVE)
        assertEquals(ConnectorType.SINGLE_FIBER, FiberAnalyser.getConnectorType())
        assertEquals(TipType.generalType, FiberAnalyser.getTipType())
    }

    @Test
    fun tipPickerOffersTheConnectorsTipsAndTheChoiceSurvivesARestart() {
        FiberAnalyser.setConnectorType(ConnectorType.MULTI_FIBER_DI1000)
        val activity = open(AldarexTipTypeActivity::class.java)
        val list = activity.list()
        // The tip list depends on the connector: a multi-fibre one offers only the MPO tips, with
        // the current tip checked at row 0.
        assertEquals(listOf("MPO UPC", "MPO APC"), (0 until list.count).map { list.getItemAtPosition(it) })
        assertEquals(0, list.checkedItemPosition)

        activity.tap(1)
        assertEquals(TipType.mpoAPCType, FiberAnalyser.getTipType())

        restart()
        assertEquals(ConnectorType.MULTI_FIBER_DI1000, FiberAnalyser.getConnectorType())
        assertEquals(TipType.mpoAPCType, FiberAnalyser.getTipType())
    }

    @Test
    fun configurationPickerWarnsBeforeASmallerCountAndItsCancelKeepsTheCount() {
        val activity = open(AldarexConfigurationActivity::class.java)
        // A larger fibre count is applied without a warning; only a smaller one asks first.
        activity.tap(FiberCount.FIBERx24.ordinal)
        assertFalse(activity.warningShown())
        assertEquals(FiberCount.FIBERx24, FiberAnalyser.getFiberConfiguration())

        activity.tap(FiberCount.FIBERx12.ordinal)
        activity.answerWarning(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(FiberCount.FIBERx24, FiberAnalyser.getFiberConfiguration())
        assertEquals(FiberCount.FIBERx24.ordinal, activity.list().checkedItemPosition)

        activity.tap(FiberCount.FIBERx12.ordinal)
        // The confirmed smaller count is checked only after a restart, which proves it was stored.
        activity.answerWarning(DialogInterface.BUTTON_POSITIVE)
        restart()
        assertEquals(FiberCount.FIBERx12, FiberAnalyser.getFiberConfiguration())
    }

    @Test
    fun analysisParameterPickerAppliesTheChoiceAndItSurvivesARestart() {
        val activity = open(AldarexAnalysisParamActivity::class.java)
        val list = activity.list()
        assertEquals(listOf("SM UPC", "SM APC", "MM"), (0 until list.count).map { list.getItemAtPosition(it) })

        activity.tap(2)
        assertEquals("MM", FiberAnalyser.getAnalysisParam().shortName)
        // The row index is stored under this key; the default of -1 makes a missing entry fail the
        // check.
        assertEquals(2, prefs.getInt("AnalysisParamIndex", -1))

        restart()
        assertEquals("MM", FiberAnalyser.getAnalysisParam().shortName)
    }
}
