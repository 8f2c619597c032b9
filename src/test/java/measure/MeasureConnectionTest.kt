/*
 * Drives MainActivity's measure screen against simulated scopes: a UsbScopePeer attached as a USB
 * device, and an RtspScopePeer reached through a QR scan and a shadowed Wi-Fi network request.
 * Each test starts the activity with start, connects through an attach intent, the connect button
 * or answerQrScan, then polls the views and AldarexMeasureViewModel with waitUntil because frames
 * arrive on other threads. The peers are kept in fields so the @After step can shut them down. The
 * helpers at the end read view text, the shown bitmap and the play/pause icon, and endFace paints
 * the test pictures that decide PASS or FAIL.
 */
package measure

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.aldarex.AldarexMeasureViewModel
import app.aldarex.MeasureFragment
import app.aldarex.MpoResultDialogFragment
import com.google.android.material.navigation.NavigationView
import com.google.zxing.client.android.Intents
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberCount
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import com.selnovio.fiberscopeapp.ui.aldarex.measurement.QRCodeActivity
import com.shawnlin.numberpicker.NumberPicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import scopes.RtspScopePeer
import scopes.UsbScopePeer
import testutil.waitUntil
import java.net.ServerSocket
import kotlin.math.hypot

/** The measure screen's scope connections: USB, Wi-Fi through the QR code, and their controls. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureConnectionTest {

    /**
     * Set by attachUsbScope and read in stop; null when the test used no USB scope.
     */
    private var usb: UsbScopePeer? = null
    /**
     * Only the QR/RTSP test sets this.
     */
    private var wifi: RtspScopePeer? = null

    /**
     * Order matters: the peers stop first, the main looper is drained so callbacks posted by the
     * disconnect run, and only then is the app stopped.
     */
    @After
    fun stop() {
        usb?.unplug()
        wifi?.stop()
        shadowOf(Looper.getMainLooper()).idle()
        // The RTSP URL is a JVM-wide system property, so it is cleared to keep it from leaking
        // into the next test.
        System.clearProperty("rtsplibrary.url")
        stopApp()
    }

    @Test
    fun usbAttachOpensTheMeasureScreenWithTheLiveResult() {
        // The connector type is set before the scope attaches, so the screen's connector, tip and
        // analysis labels follow the multi-fibre setting.
        FiberAnalyser.setConnectorType(ConnectorType.MULTI_FIBER_DI1000)
        // This vendor/product pair is the one used wherever a connection is expected;
        // unknownUsbDeviceOpensNothing uses a different pair and sees no claim. spot = true puts a
        // dark core spot in the picture, which leads to FAIL.
        val scope = attachUsbScope(0x0c45, 0x62c0, endFace(320, 240, spot = true))
        // The attach intent carries the device, so MainActivity opens the measure screen itself
        // and start does not use the drawer.
        val activity = start(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, scope.device))

        // Polled because analysis runs off the main thread; the FAIL text shows that at least one
        // frame went through the analyser.
        waitUntil { activity.text(R.id.conclusionText) == activity.getString(R.string.fail) }
        assertEquals(View.VISIBLE, activity.view(R.id.measureLayout).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.zonesLayout).visibility)
        assertEquals(listOf("Zone A", "Zone B", "Zone C", "Zone D"),
            listOf(R.id.zone1Text, R.id.zone2Text, R.id.zone3Text, R.id.zone4Text).map { activity.text(it) })
        // With the spotted core, Zone A's label turns holo red.
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_red_dark),
            activity.findViewById<TextView>(R.id.zone1Text).currentTextColor)
        val image = (activity.findViewById<ImageView>(R.id.fiberImage).drawable as BitmapDrawable).bitmap
        // The displayed bitmap has the scope's frame size, 320x240, so the frame is shown without
        // scaling.
        assertEquals(320 to 240, image.width to image.height)
        assertEquals(ConnectorType.MULTI_FIBER_DI1000.getLabel(activity), activity.text(R.id.connectorTypeText))
        assertEquals(activity.getString(R.string.tip_mpo_upc), activity.text(R.id.tipTypeText))
        // No fibre count is set in this test, so the expected x8 label comes from the
        // configuration in effect.
        assertEquals(FiberCount.FIBERx8.label, activity.text(R.id.fiberCountText))
        assertEquals("SM UPC", activity.text(R.id.analysisNameText))
        assertTrue(activity.text(R.id.fileNameText).isNotEmpty())
    }

    @Test
    fun usbButtonConnectsAndTheScopeTriggerFreezesAndResumes() {
        // Without the spot the end face is clean and the screen reaches PASS.
        val scope = attachUsbScope(0x0c45, 0x62c0, endFace(320, 240, spot = false))
        val activity = start()
        // With no attach intent, the connect button is what opens the USB scope.
        activity.view(R.id.connectButton).performClick()
        waitUntil { activity.text(R.id.conclusionText) == activity.getString(R.string.pass) }

        // The scope's hardware button pauses the live stream; a second press resumes it.
        scope.pressButton()
        waitUntil { activity.showsPlayIcon() }
        // The paused flag in the view model agrees with the play icon.
        assertTrue(activity.viewModel().paused.value!!)
        scope.pressButton()
        waitUntil { !activity.showsPlayIcon() }
    }

    @Test
    fun playPauseAndTapToShowTheSourceImage() {
        attachUsbScope(0x0c45, 0x62c0, endFace(320, 240, spot = false))
        val activity = start()
        activity.view(R.id.connectButton).performClick()
        // Only the existence of a result matters here, not its conclusion.
        waitUntil { activity.viewModel().fiberResult.value != null }

        // Tapping the image switches between the analyser's source and analysis bitmaps;
        // assertSame checks that the very same Bitmap objects are shown, not copies.
        activity.view(R.id.fiberImage).performClick()
        assertSame(activity.viewModel().fiberResult.value!!.sourceBitmap, activity.shownBitmap())
        // Zones are hidden while the source image is shown and come back with the analysis image.
        assertEquals(View.GONE, activity.view(R.id.zonesLayout).visibility)
        activity.view(R.id.fiberImage).performClick()
        assertSame(activity.viewModel().fiberResult.value!!.analysisBitmap, activity.shownBitmap())
        assertEquals(View.VISIBLE, activity.view(R.id.zonesLayout).visibility)

        // The on-screen play/pause toggles the same state as the scope button.
        activity.view(R.id.playPauseImage).performClick()
        waitUntil { activity.showsPlayIcon() }
        activity.view(R.id.playPauseImage).performClick()
        waitUntil { !activity.showsPlayIcon() }
    }

    @Test
    fun autoFreezeStopsOnceAPassHolds() {
        // With auto-freeze on, the screen pauses itself once a PASS holds; no click is made before
        // the play icon is expected.
        FiberAnalyser.setAutoFreeze(true)
        attachUsbScope(0x0c45, 0x62c0, endFace(320, 240, spot = false))
        val activity = start()
        activity.view(R.id.connectButton).performClick()

        waitUntil { activity.showsPlayIcon() }
        assertEquals(activity.getString(R.string.pass), activity.text(R.id.conclusionText))
    }

    @Test
    fun cancelClosesTheScope() {
        val scope = attachUsbScope(0x0c45, 0x62c0, endFace(320, 240, spot = false))
        val activity = start()
        activity.view(R.id.connectButton).performClick()
        // Both conditions are awaited so cancel acts on a scope that is streaming and already
        // producing results.
        waitUntil { scope.isStreaming() && activity.viewModel().fiberResult.value != null }

        // Cancel returns to the connect layout and stops the scope's stream.
        activity.view(R.id.cancelButton).performClick()
        waitUntil { activity.view(R.id.connectLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.view(R.id.measureLayout).visibility)
        assertEquals(false, scope.isStreaming())
    }

    @Test
    fun qrCodeJoinsTheScopeNetworkAndStreamsOverRtsp() {
        // A 16-fibre MPO configuration gives the group list enough slots for the slot 11 used
        // further down.
        FiberAnalyser.setConnectorType(ConnectorType.MULTI_FIBER_DI1000)
        FiberAnalyser.setFiberConfiguration(FiberCount.FIBERx16)
        // The RTSP peer serves 640x480 clean frames and reports charging at 80% battery.
        val peer = RtspScopePeer(640, 480).apply { show(endFace(640, 480, spot = false)); setBattery(true, 80) }
        wifi = peer
        // The RTSP client takes its URL from this property, so the app connects to the local peer;
        // stop clears it.
        System.setProperty("rtsplibrary.url", peer.url())
        val activity = start()

        // The scanned text must name a scope; the request below is checked for the network name
        // text derived from it.
        answerQrScan(activity, "https://www.vendor.example/Di3000_app_Download/12-AB")
        // The system grants the network the app asked for.
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // single() fails unless exactly one network request was made.
        val (callback, request) = networkRequests().entries.single()
        assertTrue(request.networkSpecifier.toString().contains("VX-DI3000-12_AB"))
        // Robolectric grants no requests by itself, so a fake network with id 7 and Wi-Fi
        // transport is built and handed to the app's callback by hand.
        val network = ShadowNetwork.newInstance(7)
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        callback.onAvailable(network)
        // The looper is idled so work posted from onAvailable, such as starting the RTSP
        // connection, runs.
        shadowOf(Looper.getMainLooper()).idle()

        waitUntil { activity.text(R.id.conclusionText) == activity.getString(R.string.pass) }
        val image = (activity.findViewById<ImageView>(R.id.fiberImage).drawable as BitmapDrawable).bitmap
        assertEquals(640 to 480, image.width to image.height)
        // The battery text is the charging string, a space and the percentage.
        waitUntil { activity.text(R.id.batteryText) == "${activity.getString(R.string.charging)} 80%" }
        assertEquals(View.VISIBLE, activity.view(R.id.batteryLayout).visibility)

        peer.setButton(true)
        // playing() counts the peer's active streams; 0 confirms the trigger really stopped the
        // RTSP stream and did not just change the icon.
        waitUntil { activity.showsPlayIcon() && peer.playing() == 0 }

        // The trigger froze the multi-fibre image into the group dialog; the next one adds it to
        // the picked slot and goes live once, so one pause stops the stream.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) != null }
        val mpo = (activity.supportFragmentManager.findFragmentByTag(MpoResultDialogFragment.TAG) as DialogFragment).dialog as AlertDialog
        // The picker is 1-based, so 11 selects index 10 of the results list checked below.
        mpo.findViewById<NumberPicker>(R.id.groupNumberPicker)!!.value = 11
        // The button is released and held off for 500 ms so the next press registers as a separate
        // trigger.
        peer.setButton(false)
        Thread.sleep(500)
        peer.setButton(true)
        // The frozen image lands in slot index 10, the screen is live again, and exactly one
        // stream runs.
        waitUntil { activity.viewModel().configAndResults.value!!.second[10].fiberResult != null && !activity.showsPlayIcon() && peer.playing() == 1 }
        activity.view(R.id.playPauseImage).performClick()
        waitUntil { activity.showsPlayIcon() && peer.playing() == 0 }
        // The wait and idle give any late callback time to restart the stream before the final
        // check that it stayed stopped.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0 to true, peer.playing() to activity.showsPlayIcon())
    }

    @Test
    fun qrTextNamingNoScopeJoinsNothingAndAJoinThatFailsAfterLeavingIsDropped() {
        val activity = start()
        // A URL that names no scope gives the "not correct" toast and sends no network request.
        answerQrScan(activity, "https://example.com/some/other/page")

        assertEquals(activity.getString(R.string.qr_code_not_correct), ShadowToast.getTextOfLatestToast())
        assertTrue(networkRequests().isEmpty())

        // The network is refused once the user has left the measure screen
        answerQrScan(activity, "https://www.vendor.example/Di3000_app_Download/12-AB")
        // The user leaves for Data sources before the system answers the request made by the
        // second scan.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.data_sources, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // keys.single() shows that only the second scan made a request; its callback is then told
        // the network is unavailable.
        networkRequests().keys.single().onUnavailable()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.qr_code_not_correct), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedConnectionShowsAnError() {
        // The ServerSocket is closed by use, so nothing listens on the port it picked and
        // connecting is refused.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("rtsplibrary.url", "rtsp://127.0.0.1:$port/")
        val activity = start()
        // Checking the Wi-Fi radio makes the connect button use the RTSP URL, not USB.
        activity.findViewById<android.widget.RadioButton>(R.id.wifiRadioButton).isChecked = true
        activity.view(R.id.connectButton).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.connection_error) }
        assertEquals(View.VISIBLE, activity.view(R.id.connectLayout).visibility)
        // After the failure the connect layout stays up and the view model does not run.
        assertEquals(false, activity.viewModel().running.value)
    }

    @Test
    fun unknownUsbDeviceOpensNothing() {
        // The ids differ from the known pair, and measure = false keeps start from opening the
        // measure screen itself.
        val scope = attachUsbScope(0x1234, 0x5678, endFace(320, 240, spot = false))
        val activity = start(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, scope.device), measure = false)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) !is MeasureFragment)

        // The measure screen is opened from the drawer so the connect button can be tried against
        // the unknown device.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.aldarex, 0)
        activity.view(R.id.connectButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // claims() counts interface claims on the peer; 0 means the app never opened the device.
        assertEquals(0, scope.claims())
        assertEquals(View.VISIBLE, activity.view(R.id.connectLayout).visibility)
    }

    private fun attachUsbScope(vendorId: Int, productId: Int, picture: IntArray) =
        UsbScopePeer("/dev/bus/usb/001/002", vendorId, productId, 320, 240).attach().also {
            it.show(picture)
            usb = it
        }

    /** MainActivity with [intent]; then the measure screen from the drawer, unless the intent opened it. */
    private fun start(intent: Intent? = null, measure: Boolean = true): MainActivity {
        // The intent is handed to MainActivity at creation, as the system would pass an attach
        // intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (measure && activity.supportFragmentManager.findFragmentById(R.id.container) !is MeasureFragment) {
            activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.aldarex, 0)
        }
        // Idling lets the fragment transaction and any connection posted by the intent run before
        // the caller looks at views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Taps "scan", checks that the scanner is launched and answers it with [text]. */
    private fun answerQrScan(activity: MainActivity, text: String) {
        activity.view(R.id.scanQrButton).performClick()
        // The scan is started for a result; the intent is taken from the shadow so its result can
        // be delivered by hand.
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner activity is built from the same intent only to check that it opens with the
        // scanner title.
        val scanner = Robolectric.buildActivity(QRCodeActivity::class.java, scan.intent).setup().get()
        assertEquals(activity.getString(R.string.qr_code_scanner), scanner.findViewById<Toolbar>(R.id.toolbar).title)
        // The scan result goes back with RESULT_OK and the text under the ZXing result extra, as a
        // real scanner would return it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The network requests the app has made, by their callbacks. */
    private fun networkRequests(): Map<ConnectivityManager.NetworkCallback, NetworkRequest> =
        ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(
            ShadowConnectivityManager::class.java, "networkCallbacks"
        ).mapValues { ReflectionHelpers.getField<NetworkRequest>(it.value, "request") }

    /** A fibre end face: a bright disc on black; with [spot], a dark spot in its core. */
    private fun endFace(width: Int, height: Int, spot: Boolean) = IntArray(width * height) { i ->
        val d = hypot((i % width - width / 2).toDouble(), (i / width - height / 2).toDouble())
        // The disc radius uses integer division, e.g. 240/3 = 80 pixels, and the spot is the
        // pixels within 3 of the centre.
        if (d < height / 3 && !(spot && d < 3)) Color.WHITE else Color.BLACK
    }

    /**
     * Short view lookups; findViewById fails if the id is not in the current layout.
     */
    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shownBitmap() = (findViewById<ImageView>(R.id.fiberImage).drawable as BitmapDrawable).bitmap
    /**
     * Only valid while the measure screen's MeasureFragment is in the container; otherwise the
     * cast throws.
     */
    private fun MainActivity.viewModel(): AldarexMeasureViewModel =
        (supportFragmentManager.findFragmentById(R.id.container) as MeasureFragment).viewModel

    /**
     * Drawables are compared by constantState because each getDrawable call returns a new object
     * sharing the same state.
     */
    private fun MainActivity.showsPlayIcon() = findViewById<ImageView>(R.id.playPauseImage).drawable.constantState ==
        ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_black_24dp)!!.constantState
}
