/*
 * Checks the measure screen's shortcuts: the toolbar history item, the tutorial, support and
 * result-table layouts, and the location prompt, each by the activity intent or view change it
 * causes. Clicks go through click, which drains the main looper, and started takes the last intent
 * the activity fired from its shadow. openMeasureScreen, liveScreen and di3000Peer set up the
 * screen and the scope.
 */
package measure

import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import app.filesystem.ChooseRootFolderDialogFragment
import app.prefs.AppSettings
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexAnalysisActivity
import com.selnovio.fiberscopeapp.ui.aldarex.history.AldarexHistoryActivity
import com.selnovio.fiberscopeapp.ui.aldarex.naming.AldarexNamingActivity
import com.selnovio.fiberscopeapp.ui.aldarex.table.AldarexTableActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testutil.LocalTree

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureMenuTest {

    /**
     * The app is stopped after each test so the next one starts from fresh global state.
     */
    @After
    fun stop() = stopApp()

    /** The activity that the last click started. */
    private fun MainActivity.started(): Intent = shadowOf(this).nextStartedActivity

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling runs anything the click posted before the caller looks at started intents or
        // views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun historyAndSettingsShortcutsOpenTheirScreens() {
        val activity = openMeasureScreen()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu

        // No folder yet: history asks for the root folder first.
        menu.performIdentifierAction(R.id.history, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(ChooseRootFolderDialogFragment.getTag()))

        // Once the settings hold a local tree URI, the same menu item starts the history activity.
        GlobalContext.get().get<AppSettings>().serverSettings.localPath = LocalTree.create().treeUri.toString()
        menu.performIdentifierAction(R.id.history, 0)
        assertEquals(AldarexHistoryActivity::class.java.name, activity.started().component!!.className)

        // Each layout's click is checked against the class of the activity it starts.
        activity.click(R.id.tutorialLayout)
        assertEquals(AldarexAnalysisActivity::class.java.name, activity.started().component!!.className)
        activity.click(R.id.supportLayout)
        assertEquals(AldarexNamingActivity::class.java.name, activity.started().component!!.className)
    }

    @Test
    fun resultTableShowsTheLiveResult() {
        // spot = true makes the live result FAIL, which the table HTML must then contain.
        val peer = di3000Peer(spot = true)
        val activity = liveScreen(peer)
        activity.click(R.id.resultTableLayout)
        val intent = activity.started()
        assertEquals(AldarexTableActivity::class.java.name, intent.component!!.className)
        // The title travels to the table activity as the arg_title extra.
        assertEquals(activity.getString(R.string.live_result), intent.getStringExtra("arg_title"))

        val table = Robolectric.buildActivity(AldarexTableActivity::class.java, intent).setup().get()
        // The table activity loads its HTML into the WebView with a base URL; the shadow keeps the
        // last data loaded.
        val html = shadowOf(table.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
        assertTrue(html.contains(activity.getString(R.string.fail)) && html.contains("<table>"))
        assertEquals(activity.getString(R.string.live_result), table.findViewById<Toolbar>(R.id.toolbar).title)
        peer.stop()
    }

    @Test
    fun locationPromptFollowsTheProviders() {
        // Both location providers are turned off before the screen opens, so the prompt shows from
        // the start.
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val activity = openMeasureScreen()
        val prompt = activity.findViewById<LinearLayout>(R.id.locationLayout)
        assertEquals(View.VISIBLE, prompt.visibility)

        activity.findViewById<Button>(R.id.locationSettingsButton).performClick()
        // The settings button starts the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity.started().action)

        // Turning a provider on broadcasts PROVIDERS_CHANGED.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Idling delivers the providers-changed broadcast, after which the prompt hides.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, prompt.visibility)
    }
}
