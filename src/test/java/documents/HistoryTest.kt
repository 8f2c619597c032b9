/*
 * Covers the measurement history screen, which lists saved results taken from the measHistory
 * setting of the AppSettings held by Koin. Tests write that setting, start the screen through
 * Navigator and wait until the shown rows match. They check newest-first order, refresh by pull,
 * and that entries which cannot be resolved are dropped from the setting. They also check that a
 * stored value which cannot be read shows an error whose click retries.
 */
package documents

import android.view.View
import android.widget.TextView
import android.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.prefs.AppSettings
import com.selnovio.fiberanalyser.FiberResult.Conclusion
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.aldarex.document.AldarexDocumentActivity
import com.selnovio.fiberscopeapp.ui.aldarex.history.AldarexHistoryActivity
import document.FileDocument
import navigation.Navigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest {

    @After
    fun stop() = stopApp()

    /**
     * A getter rather than a stored value, so AppSettings is looked up from the current Koin
     * context on every use instead of once when the test class is built.
     */
    private val settings get() = GlobalContext.get().get<AppSettings>().measurementSettings

    private fun AldarexHistoryActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.historyList)
        // Laying the list out makes it bind its visible rows, and reading itemName then gives the
        // names in display order.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.itemName).text.toString() }
    }

    /** What a pull on the list does: the listener the screen gave the layout. */
    private fun pullToRefresh(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun listsSavedResultsNewestFirstAndOpensOne() {
        val files = ScopeFiles()
        val paths = listOf("first.jpg", "second.jpg", "third.jpg")
        // toStringWithIds gives the form stored in measHistory, and saved keeps the saving order:
        // first, second, third.
        val saved = paths.map { files.save(it, result(Conclusion.PASS)).locator.toStringWithIds() }
        // Only the first two are stored, oldest first, and the screen must show them reversed.
        settings.measHistory = saved.take(2).toMutableList()
        val activity = startedBy(AldarexHistoryActivity::class.java) { Navigator.openAldarexHistory(it) }.get()
        waitUntil { activity.rows() == listOf("second", "first") }

        // A result saved meanwhile shows after a pull to refresh.
        settings.measHistory = saved.toMutableList()
        pullToRefresh(activity.findViewById(R.id.swipeRefresh))
        waitUntil { activity.rows() == listOf("third", "second", "first") }
        // Once the refresh has finished, the spinner must be off again.
        assertEquals(false, activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)

        // After the refresh, row 1 is second, so the started intent must carry saved[1] as the
        // document path.
        activity.findViewById<RecyclerView>(R.id.historyList).getChildAt(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AldarexDocumentActivity::class.java.name, intent.component!!.className)
        assertEquals(saved[1], (intent.getSerializableExtra("document") as FileDocument).path)
    }

    @Test
    fun entriesThatCannotBeResolvedAreDropped() {
        val files = ScopeFiles()
        val kept = files.save("kept.jpg", result(Conclusion.PASS)).locator.toStringWithIds()
        val gone = files.save("gone.jpg", result(Conclusion.PASS)).locator.toStringWithIds()
        files.tree.file("gone.jpg").delete()
        // The history holds a string that is no locator, a locator whose file was deleted, and one
        // that loads. Only the last is shown.
        settings.measHistory = mutableListOf("not a locator", gone, kept)

        val activity = startedBy(AldarexHistoryActivity::class.java) { Navigator.openAldarexHistory(it) }.get()
        waitUntil { activity.rows() == listOf("kept") }
        // The screen writes the pruned list back, so afterwards the setting holds only kept.
        assertEquals(listOf(kept), settings.measHistory)
    }

    @Test
    fun aHistoryThatCannotBeReadOffersARetry() {
        val files = ScopeFiles()
        val saved = files.save("a.jpg", result(Conclusion.PASS)).locator.toStringWithIds()
        val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The raw value under KeyMeasHistory does not parse, so reading the history fails. commit
        // writes synchronously, so the value is in place before the screen starts.
        preferences.edit().putString("KeyMeasHistory", "{broken").commit()

        val activity = startedBy(AldarexHistoryActivity::class.java) { Navigator.openAldarexHistory(it) }.get()
        val error = activity.findViewById<TextView>(R.id.errorText)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals(listOf<String>(), activity.rows())

        // A readable history is stored before the click, so the retry reloads from the settings,
        // shows the row and hides the error.
        settings.measHistory = mutableListOf(saved)
        error.performClick()
        waitUntil { activity.rows() == listOf("a") }
        assertEquals(View.GONE, error.visibility)
    }
}
