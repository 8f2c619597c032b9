/*
 * Exercises the multi-fibre group list on the live measure screen: the save dialog's slot picker,
 * adding an image to a slot, and clearing the group through a confirm dialog. filledSlots forces
 * the RecyclerView to lay out and reports which slots show a mark, and clearGroup walks the delete
 * confirmation with the chosen button.
 */
package measure

import android.content.DialogInterface
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.aldarex.MpoResultDialogFragment
import app.dialog.AlertDialogFragment
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberCount
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import com.shawnlin.numberpicker.NumberPicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureMpoTest {

    @After
    fun stop() = stopApp()

    /** Which slots of the group list show a mark. */
    private fun MainActivity.filledSlots(): List<Int> {
        // Nothing lays out views under Robolectric on its own, so the list is measured and laid
        // out at 1080x400 to make its adapter create child views.
        val list = findViewById<RecyclerView>(R.id.multiResultsList)
        list.measure(0, 0); list.layout(0, 0, 1080, 400)
        // Child positions are turned into 1-based slot numbers, e.g. a mark on child 2 gives slot
        // 3.
        return (0 until list.childCount).filter { list.getChildAt(it).findViewById<ImageView>(R.id.itemIcon).drawable != null }.map { it + 1 }
    }

    private fun MainActivity.clearGroup(button: Int) {
        // The delete button opens a confirmation; the caller's button decides whether the group is
        // cleared.
        findViewById<ImageButton>(R.id.deleteResultsButton).performClick()
        waitUntil { supportFragmentManager.findFragmentByTag(AlertDialogFragment.tag) != null }
        // This confirmation is a framework AlertDialog, unlike the AppCompat one used by the MPO
        // dialog.
        val dialog = (supportFragmentManager.findFragmentByTag(AlertDialogFragment.tag) as DialogFragment).dialog as android.app.AlertDialog
        dialog.getButton(button).performClick()
        // Waiting for the fragment to go away ensures the choice has been handled before the
        // caller checks the slots.
        waitUntil { supportFragmentManager.findFragmentByTag(AlertDialogFragment.tag) == null }
    }

    @Test
    fun addsTheImageToASlotAndClearsTheGroup() {
        FiberAnalyser.setConnectorType(ConnectorType.MULTI_FIBER_DI1000)
        // Eight fibres give the group list eight slots.
        FiberAnalyser.setFiberConfiguration(FiberCount.FIBERx8)
        val peer = di3000Peer()
        val activity = liveScreen(peer)
        assertEquals(8, activity.findViewById<RecyclerView>(R.id.multiResultsList).adapter!!.itemCount)

        // The dialog offers the first empty slot of eight.
        activity.findViewById<ImageView>(R.id.saveMpoButton).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) != null }
        val mpo = (activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) as DialogFragment).dialog as AlertDialog
        val picker = mpo.findViewById<NumberPicker>(R.id.groupNumberPicker)!!
        // With every slot empty, the picker starts at slot 1 and goes up to 8.
        assertEquals(1 to 8, picker.value to picker.maxValue)
        // The negative button closes the dialog without adding anything.
        mpo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        addToSlot(activity, peer, 3)
        waitUntil { activity.filledSlots() == listOf(3) }

        // Clearing asks first; Back keeps the group.
        activity.clearGroup(DialogInterface.BUTTON_NEGATIVE)
        // The negative choice keeps slot 3 filled.
        assertEquals(listOf(3), activity.filledSlots())
        activity.clearGroup(DialogInterface.BUTTON_POSITIVE)
        waitUntil { activity.filledSlots().isEmpty() }
        // The peer is stopped here because stop() calls only stopApp.
        peer.stop()
    }
}
