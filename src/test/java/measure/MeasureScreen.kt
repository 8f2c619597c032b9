/*
 * Shared helpers for the measure tests: synthetic scope frames, opening MainActivity on the
 * measure screen, connecting it to a RouterPeer through the router setting, and adding live
 * results to MPO slots. liveScreen chains openMeasureScreen and connectRouter, then waits for a
 * conclusion, so callers get a screen that is already analysing frames. Frames builds one grey
 * image and encodes it in the two pixel layouts that scopes send.
 */
package measure

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.aldarex.MpoResultDialogFragment
import com.google.android.material.navigation.NavigationView
import com.shawnlin.numberpicker.NumberPicker
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import router.RouterPeer
import testutil.waitUntil

/** Fibre end faces as the router scope sends them: a bright disc, with a dark spot in its core for a FAIL. */
object Frames {
    /**
     * Grey levels in row-major order: 200 inside a disc of radius h/3 around the centre and 16
     * outside it. With spot set, a 5x5 square at the centre is 0, because offsets -2..2 pass the <
     * 3 test. For 640x480 the disc radius is 160 pixels.
     */
    private fun grey(w: Int, h: Int, spot: Boolean) = IntArray(w * h) { i ->
        val dx = i % w - w / 2.0; val dy = i / w - h / 2.0
        val d = Math.hypot(dx, dy)
        if (spot && Math.abs(dx) < 3 && Math.abs(dy) < 3) 0 else if (d < h / 3.0) 200 else 16
    }

    /** One byte per pixel (640-wide scopes). */
    fun grey8(w: Int, h: Int, spot: Boolean) = grey(w, h, spot).map { it.toByte() }.toByteArray()

    /** YUYV, two bytes per pixel and one trailing byte (the other scopes). */
    fun yuyv(w: Int, h: Int, spot: Boolean): ByteArray {
        val y = grey(w, h, spot)
        // Even bytes carry the luma of pixel i/2 and odd bytes the neutral chroma 128; the one
        // extra final byte is also 128. For example, a 2x1 image gives Y0,128,Y1,128,128.
        return ByteArray(w * h * 2 + 1) { i -> if (i == w * h * 2 || i % 2 == 1) 128.toByte() else y[i / 2].toByte() }
    }
}

/** MainActivity with the measure screen opened from the drawer. */
fun openMeasureScreen(): MainActivity {
    // setup takes the activity through create, start and resume, so the navigation view exists
    // before an item is selected.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val nav = activity.findViewById<NavigationView>(R.id.navigationView)
    // Calls the activity's navigation listener directly with the menu item, without opening the
    // drawer.
    activity.onNavigationItemSelected(nav.menu.findItem(R.id.aldarex))
    return activity
}

/** Points the router setting at host:port and connects with the Wi-Fi router mode. */
fun connectRouter(activity: MainActivity, address: String) {
    // commit writes synchronously, so the address is stored before the connect click reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("router_address", address).commit()
    // The device radio button selects the router mode that the connect button then uses.
    activity.findViewById<RadioButton>(R.id.deviceRadioButton).performClick()
    activity.findViewById<Button>(R.id.connectButton).performClick()
}

/**
 * The text stays empty until the first frame is analysed; liveScreen uses this as the sign that a
 * result is live.
 */
fun MainActivity.conclusion() = findViewById<TextView>(R.id.conclusionText).text.toString()

/** The screen connected to a scope behind the router, showing a live result. */
fun liveScreen(peer: RouterPeer): MainActivity {
    val activity = openMeasureScreen()
    connectRouter(activity, peer.address())
    waitUntil { activity.conclusion().isNotEmpty() }
    return activity
}

/** Adds the live image to a slot of the MPO group through the dialog. */
fun addToSlot(activity: MainActivity, peer: RouterPeer, slot: Int) {
    activity.findViewById<View>(R.id.saveMpoButton).performClick()
    // The dialog is shown asynchronously, so the code waits for its tag before touching it.
    waitUntil { activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) != null }
    // The scope is paused while the dialog is open: no more frame requests.
    waitUntil { peer.codes().size.let { n -> Thread.sleep(300); peer.codes().size == n } }
    val dialog = (activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) as DialogFragment).dialog as AlertDialog
    // The picker value is the slot number, which later picks the resultN file name in the saved
    // group.
    dialog.findViewById<NumberPicker>(R.id.groupNumberPicker)!!.value = slot
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Waiting for the dialog to close ensures the slot is filled before the next slot or save
    // begins.
    waitUntil { activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) == null }
}

/**
 * A peer reporting the given model string that serves a 640x480 frame with one byte per pixel;
 * spot=true makes the end faces fail.
 */
fun di3000Peer(spot: Boolean = false): RouterPeer = RouterPeer("DI-3000", 1).frame(Frames.grey8(640, 480, spot)).start()
