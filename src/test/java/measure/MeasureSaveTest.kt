/*
 * Drives the measure screen's save flow end to end under Robolectric against a router scope peer.
 * Each test opens a live screen, saves the current result through the save dialog, then checks the
 * written bytes, the measurement history, the name counter and the toast. The MainActivity
 * extensions menu, dialogFragment and saveAs fire the UI actions and idle the main looper, so a
 * dialog exists before it is looked up. Settings are fetched from Koin on every access, so each
 * test reads the app started for it. After each test the cloud credentials are cleared and the app
 * is stopped.
 */
package measure

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.aldarex.SaveImageDialogFragment
import app.cloud2.CloudApiClient
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.filesystem.ChooseFolderViewModel
import app.filesystem.ChooseRootFolderDialogFragment
import app.filesystem.NodeDetailsDialog
import app.prefs.AppSettings
import cloud.CloudServer
import locator.Locator
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult.Conclusion
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import testutil.LocalTree
import testutil.waitUntil
import vfs.ServiceRegistry

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasureSaveTest {

    /**
     * A getter rather than a stored value: each access asks the current Koin GlobalContext, which
     * is replaced between tests when stopApp ends the app.
     */
    private val settings get() = GlobalContext.get().get<AppSettings>()

    @After
    fun stop() {
        // Credentials are held in the CloudApiClient singleton, which outlives the app, so
        // clearing them keeps a cloud login from one test out of the next.
        CloudApiClient.getInstance().clearCredentials()
        stopApp()
    }

    /**
     * Returns the newest DialogFragment, optionally one with the given tag, or null if there is
     * none; a null tag matches any dialog. lastOrNull lets a dialog opened later win over one
     * still attached underneath it.
     */
    private fun MainActivity.dialogFragment(tag: String?) =
        supportFragmentManager.fragments.lastOrNull { it is DialogFragment && (tag == null || it.tag == tag) } as DialogFragment?

    private fun MainActivity.menu(id: Int) {
        // Fires the toolbar item as if it were tapped; idling runs the posted fragment
        // transaction, so the dialog it opens can be found on the next line.
        findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves under a name; with a data source, first picks its root in the folder chooser. */
    private fun MainActivity.saveAs(name: String, source: String? = null, beforeSave: () -> Unit = {}) {
        menu(R.id.save)
        // The newest dialog must be the save dialog here; if the root-folder dialog were showing
        // instead, the cast would throw and fail the test.
        val dialog = (dialogFragment(null) as SaveImageDialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.fileNameEdit)!!.setText(name)
        if (source != null) {
            // Tapping the path field opens the folder chooser asynchronously, hence the wait on
            // its tag before the cast.
            dialog.findViewById<EditText>(R.id.filePathEdit)!!.performClick()
            waitUntil { dialogFragment(NodeDetailsDialog.tag) != null }
            val chooser = dialogFragment(NodeDetailsDialog.tag)!!.dialog as android.app.AlertDialog
            val toolbar = chooser.findViewById<Toolbar>(R.id.toolbar)
            val list = chooser.findViewById<RecyclerView>(R.id.recyclerView)
            fun row(text: String): View? {
                // The RecyclerView has no real size under Robolectric; measuring and laying it out
                // on every call creates row views for the adapter's current contents so they can
                // be searched.
                list.measure(0, 0); list.layout(0, 0, 1080, 1920)
                return (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.nodeName).text == text }
            }
            // It opens in the local root; up leads to the data sources.
            waitUntil { toolbar.navigationIcon != null }
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
            // Up from the local root lists the data sources; the row whose nodeName text equals
            // source is the one to open.
            waitUntil { row(source) != null }
            row(source)!!.performClick()
            // The toolbar title changing to source shows the chooser has entered that source
            // before it is confirmed.
            waitUntil { toolbar.title == source }
            chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The chosen location is written back into the path field; waiting for it keeps the
            // save from going to the previous path.
            waitUntil { dialog.findViewById<EditText>(R.id.filePathEdit)!!.text.startsWith(source) }
        }
        // Runs with the dialog filled in but not yet confirmed, so a test can change the storage
        // just before the save starts.
        beforeSave()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Decodes the analysis result stored inside the saved JPEG and returns its conclusion, which
     * ties the file back to the live result on screen.
     */
    private fun readBack(jpeg: ByteArray) = FiberAnalyser.getFiberResultFromFile(jpeg).getConclusion()

    @Test
    fun savesToThePickedLocalFolderAndReadsBack() {
        val tree = LocalTree.create()
        val peer = di3000Peer()
        val activity = liveScreen(peer)
        // With the prefix set and numbering on, the screen's default name becomes Fibre_<n>;
        // number is kept so the test can check that one save steps it by exactly one.
        settings.measurementSettings.namePrefix = "Fibre"
        settings.measurementSettings.isNameNumberEnable = true
        val number = settings.measurementSettings.nameNumber

        // No folder yet: the root-folder dialog, then the system folder picker.
        activity.menu(R.id.save)
        (activity.dialogFragment(ChooseRootFolderDialogFragment.getTag())!!.dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the confirmed root-folder dialog request the system tree picker; the
        // started-for-result queue is then drained until the ACTION_OPEN_DOCUMENT_TREE request
        // turns up.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }
        // Answering with the temp tree's URI grants the app its root; the app then creates its
        // Fiberizer folder in it, which the next line checks.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree.treeUri))
        assertTrue(tree.file("Fiberizer").isDirectory)

        // Picks the local source in the chooser so the path field points into the granted tree.
        activity.saveAs("fibre1", activity.getString(R.string.local_files))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Saved result successfully" }
        assertEquals(listOf("fibre1.jpg"), tree.file("Fiberizer").list()!!.toList())
        assertEquals(Conclusion.PASS, readBack(tree.file("Fiberizer/fibre1.jpg").readBytes()))
        // History holds locator strings; parsing each back to a node name shows that only the
        // entered name was recorded.
        assertEquals(listOf("fibre1"), settings.measurementSettings.measHistory.map { Locator.parse(it)!!.nodeName() })
        assertEquals(number + 1, settings.measurementSettings.nameNumber)
        // The next default name uses the stepped counter; for example, number 0 becomes Fibre_1.
        assertTrue(activity.findViewById<TextView>(R.id.fileNameText).text.startsWith("Fibre_${number + 1}"))

        // A folder chooser closed while it still opens the saved folder keeps that folder
        val saved = settings.measurementSettings.measPath.also { assertTrue(it.isNotEmpty()) }
        // A ViewModel in a private store whose factory takes it from Koin, so clearing the store
        // calls onCleared while openNodeAsync may still be running.
        val store = ViewModelStore()
        ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = GlobalContext.get().get<ChooseFolderViewModel>() as T
        }).get(ChooseFolderViewModel::class.java).openNodeAsync(saved)
        store.clear()
        // Gives the background open time to finish or be cancelled, then runs what it posted;
        // measPath must still hold the saved folder.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(saved, settings.measurementSettings.measPath)
        peer.stop()
    }

    @Test
    fun savesAnMpoGroupAsOneFolder() {
        val tree = LocalTree.create()
        // Storing the local path directly skips the root-folder dialog, so saveAs can save without
        // choosing a source.
        settings.serverSettings.localPath = tree.treeUri.toString()
        // A multi-fibre connector enables the MPO group; the spotted frame makes every slot's
        // result FAIL.
        FiberAnalyser.setConnectorType(ConnectorType.MULTI_FIBER_DI1000)
        val peer = di3000Peer(spot = true)
        val activity = liveScreen(peer)
        // Slots 1 and 3 become result1.jpg and result3.jpg inside a folder named after the entered
        // group name, as asserted below.
        addToSlot(activity, peer, 1)
        addToSlot(activity, peer, 3)

        activity.saveAs("group")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Saved result successfully" }
        assertEquals(listOf("result1.jpg", "result3.jpg"), tree.file("group").list()!!.sorted())
        assertEquals(Conclusion.FAIL, readBack(tree.file("group/result3.jpg").readBytes()))
        // Each file of the group is a history entry of its own, listed in slot order.
        assertEquals(listOf("result1", "result3"), settings.measurementSettings.measHistory.map { Locator.parse(it)!!.nodeName() })
        peer.stop()
    }

    @Test
    fun savesToTheCloud() {
        // One user and one project; a null parent below addresses that project's top level, where
        // the save lands.
        val cloud = CloudServer().addUser("u", "p").addProject("1", "One", true).start()
        settings.serverSettings.server = cloud.url()
        settings.serverSettings.credentials = android.util.Pair("u", "p")
        settings.serverSettings.localPath = LocalTree.create().treeUri.toString()
        val peer = di3000Peer()
        val activity = liveScreen(peer)
        // A save to the cloud needs the login started from the stored credentials to finish first.
        waitUntil { GlobalContext.get().get<ServiceRegistry>().getService("cloudapi").isLoggedIn }

        activity.saveAs("remote", activity.getString(R.string.cloud_files))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Saved result successfully" }
        assertEquals(listOf("remote.jpg"), cloud.names("1", null))
        assertEquals(Conclusion.PASS, readBack(cloud.fileData("1", null, "remote", "jpg")))
        peer.stop()
        cloud.stop()
    }

    @Test
    fun saveIntoAFailingFolderReportsTheError() {
        val tree = LocalTree.create()
        settings.serverSettings.localPath = tree.treeUri.toString()
        // Read before the save so the test can show that a failed save leaves the counter
        // unchanged.
        val number = settings.measurementSettings.nameNumber
        val peer = di3000Peer()
        val activity = liveScreen(peer)
        // The folder goes away while the save dialog is open.
        activity.saveAs("lost") { tree.dir.deleteRecursively() }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Error saved result!" }
        // A failed save records nothing: the history stays empty and the counter does not step.
        assertTrue(settings.measurementSettings.measHistory.isEmpty())
        assertEquals(number, settings.measurementSettings.nameNumber)
        peer.stop()
    }
}
