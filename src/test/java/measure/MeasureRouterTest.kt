/*
 * Connects the measure screen to a RouterPeer serving YUYV frames and checks the live result, the
 * conclusion code the app sends back to the peer, and the pause on a reply of the wrong length. A
 * second test connects to a closed port and expects the error toast with the connect layout still
 * up. connectRouter, openMeasureScreen and conclusion drive and read the screen.
 */
package measure

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.aldarex.MeasureFragment
import com.selnovio.fiberscopeapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import router.RouterPeer
import testutil.waitUntil
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureRouterTest {

    @After
    fun stop() = stopApp()

    @Test
    fun routerScopeStreamsLiveResults() {
        // A 320x240 scope sends YUYV frames with a dark spot in the core: FAIL on screen.
        val peer = RouterPeer("(Vendor=eb1a Product=2860)", 1).frame(Frames.yuyv(320, 240, spot = true)).start()
        // The peer is already started, so the app can connect as soon as the screen is open.
        val activity = openMeasureScreen()
        connectRouter(activity, peer.address())

        waitUntil { activity.conclusion() == activity.getString(R.string.fail) }
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.measureLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.zonesLayout).visibility)
        assertNotNull(activity.findViewById<ImageView>(R.id.fiberImage).drawable)
        // The last conclusion goes back to the scope with the next request (54 = FAIL).
        waitUntil { peer.codes().contains(54) }

        // A reply of the wrong length pauses the stream before another frame is asked for
        val asked = peer.codes().size
        // The frame is cut to 320*240*2 = 153600 bytes.
        peer.frame(Frames.yuyv(320, 240, spot = true).copyOf(320 * 240 * 2))
        // The fragment's view model reports the pause; a failed read stops the stream and does not
        // end the connection.
        waitUntil { (activity.supportFragmentManager.findFragmentById(R.id.container) as MeasureFragment).viewModel.paused.value == true }
        Thread.sleep(300)
        // At most three requests are allowed after the short reply, to cover ones already in
        // flight when the pause was set.
        assertTrue(peer.codes().size - asked <= 3)
        peer.stop()
    }

    @Test
    fun refusedConnectionShowsTheErrorAndStreamsNothing() {
        // The socket is closed before connecting, so the port has no listener and the connection
        // is refused.
        val closedPort = ServerSocket(0).run { close(); localPort }
        val activity = openMeasureScreen()
        connectRouter(activity, "127.0.0.1:$closedPort")

        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.connection_error) }
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.measureLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.connectLayout).visibility)
        // No frame was ever analysed, so the conclusion text stays empty.
        assertEquals("", activity.conclusion())
    }
}
