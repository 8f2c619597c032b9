/*
 * Opens the About and Diagnostic screens from MainActivity's navigation menu and checks what they
 * show and start. A new activity is built before each test; openFromDrawer fires the menu action
 * and idles so the fragment lands in the container. Both tests end with
 * assertToolbarIconOpensTheDrawer, which taps the toolbar's navigation button and runs animation
 * frames until the drawer reports open.
 */
package settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceScreen
import android.util.Log
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.about.AboutFragment
import app.prefs.AppSettings
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.navigation.NavigationView
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import diagnostic.DiagnosticFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.time.Duration

/** The About and Diagnostic screens, opened from MainActivity's drawer. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Built in Before so each test gets its own app and activity; stopApp in After ends them.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        stopApp()
    }

    private fun openFromDrawer(item: Int) {
        // performIdentifierAction fires the NavigationView's selection listener without opening
        // the drawer first.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertToolbarIconOpensTheDrawer() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer must start closed, so the open state checked at the end can only come from
        // the tap.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The drawer slides in as it is drawn: run its frames.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll() }
        // The 30 steps of 20 ms advance the clock by 600 ms of animation; this last idle runs
        // whatever the frames posted before the open state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun aboutShowsVersionAndOpensTheWebsiteAndTheLicences() {
        openFromDrawer(R.id.about)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is AboutFragment)

        val list = activity.findViewById<ListView>(R.id.listView)
        // Laying the list out creates the row views that getChildAt and summary read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        fun summary(row: Int) = list.getChildAt(row).findViewById<TextView>(android.R.id.summary).text.toString()
        assertEquals("Version (1.130)", summary(0))
        assertEquals("https://www.vendor.example", summary(1))

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        val website = shadowOf(activity).nextStartedActivity
        // The website row starts ACTION_VIEW; comparing action and data as a pair reports both if
        // either differs.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://www.vendor.example/"), website.action to website.data)

        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2))
        val licences = shadowOf(activity).nextStartedActivity
        assertEquals(OssLicensesMenuActivity::class.java.name, licences.component!!.className)
        // Building the licences activity from that intent checks that it actually starts.
        Robolectric.buildActivity(OssLicensesMenuActivity::class.java, licences).setup()

        assertToolbarIconOpensTheDrawer()
    }

    @Test
    fun diagnosticLogSwitchDecidesWhetherLogLinesReachLogcat() {
        openFromDrawer(R.id.diagnostic)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is DiagnosticFragment)
        val switch = activity.findViewById<SwitchCompat>(R.id.logEnableSwitch)
        assertFalse(switch.isChecked)
        // Searches Robolectric's captured log for an INFO line with exactly this text.
        fun logged(text: String) = ShadowLog.getLogs().any { it.msg == text && it.type == Log.INFO }

        Timber.i("line while off")
        // With the switch off, the Timber line must not reach the log.
        assertFalse(logged("line while off"))

        switch.performClick()
        // The switch writes straight through to the shared AppSettings.
        assertTrue(GlobalContext.get().get<AppSettings>().logSettings.isLogEnable)
        Timber.i("line while on")
        assertTrue(logged("line while on"))

        switch.performClick()
        // Turning the switch off again must stop output, not only hold back lines logged before it
        // was first turned on.
        Timber.i("line after off")
        assertFalse(logged("line after off"))

        assertToolbarIconOpensTheDrawer()
    }
}
