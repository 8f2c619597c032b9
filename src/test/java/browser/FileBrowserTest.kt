/*
 * Drives the main activity's file browser end to end under Robolectric, against a document tree
 * from LocalTree and, in one test, a local CloudServer. Each test starts the activity and acts
 * through the real views: row clicks, popup menus, dialogs and the toolbar menu. It then checks
 * both what the list shows and what changed on disk or on the server. Rows and crumbs come from
 * RecyclerViews that the helpers lay out by hand, and waitUntil polls until the asynchronous loads
 * settle. The view helpers need start to have run, and make needs tree set, which openLocal does
 * when a test has not.
 */
package browser

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.provider.DocumentsContract
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.documentfile.provider.DocumentFile
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.prefs.AppSettings
import cloud.CloudServer
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import com.selnovio.fiberscopeapp.ui.aldarex.document.AldarexDocumentActivity
import com.selnovio.fiberscopeapp.ui.filesystem.setting.FileSystemSettingActivity
import com.selnovio.fiberscopeapp.ui.report.ReportDocumentActivity
import document.FileDocument
import document.FolderDocument
import document.ReportDocument
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.LocalTree
import testutil.waitUntil
import vfs.ServiceRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The data-sources browser, the first screen MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileBrowserTest {

    @After
    fun stop() = stopApp()

    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = GlobalContext.get().get<AppSettings>()
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var tree: LocalTree

    @Test
    fun opensLocalThroughThePickerAndMovesBetweenFolders() {
        // This test builds the tree itself because it reaches the folder through the picker rather
        // than openLocal.
        tree = LocalTree.create()
        // notes.txt is neither a scope file nor a report, so the list is expected to hide it; b
        // lies inside a and does not show at first.
        make("Fiberizer/a/b/", "Fiberizer/z.pdf", "Fiberizer/notes.txt")
        start()
        assertEquals(listOf("Local files", "Cloud files"), rows())
        // With no stored folder, choosing Local files first shows a dialog, and its OK launches
        // the system tree picker.
        row("Local files").performClick(); idle()
        ok()
        val picker = started()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // The tree root is handed back as the picker's answer. The browser is expected to descend
        // into its Fiberizer folder, store that folder's URI and persist the permission on the
        // tree.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree.treeUri))
        waitUntil { rows() == listOf("a", "z") }
        val fiberizer = DocumentFile.fromTreeUri(app, tree.treeUri)!!.findFile("Fiberizer")!!
        assertEquals(fiberizer.uri.toString(), settings.serverSettings.localPath)
        assertEquals(tree.treeUri, app.contentResolver.persistedUriPermissions.single().uri)

        open("a"); open("b")
        assertEquals(listOf("Data sources", "Local files", "a", "b"), crumbs())
        assertEquals("b", toolbar().title)
        // The toolbar arrow and the back key each go up one folder: first from b to a, then from a
        // to Fiberizer.
        navigationButton().performClick(); waitLoaded()
        assertEquals(listOf("b"), rows())
        activity.onBackPressed(); waitLoaded()
        assertEquals(listOf("a", "z"), rows())

        make("Fiberizer/y.jpg")
        refreshListener().onRefresh(); waitLoaded()
        assertEquals(listOf("a", "y", "z"), rows())

        open("a")
        // Deleting the folder on show makes the reload fail, which puts the error into emptyView;
        // a click on that text retries the load.
        tree.file("Fiberizer/a").deleteRecursively()
        refreshListener().onRefresh(); waitLoaded()
        val error = view<TextView>(R.id.emptyView)
        assertEquals(View.VISIBLE, error.visibility)
        make("Fiberizer/a/c/")
        error.performClick(); waitLoaded()
        assertEquals(listOf("c"), rows())

        crumb("Data sources").performClick(); idle()
        assertEquals(listOf("Local files", "Cloud files"), rows())
    }

    @Test
    fun rootToolbarOpensTheDrawerAndTheStorageSettings() {
        start()
        navigationButton().performClick()
        // A 1 by 1 canvas is enough, because only the drawer's progress matters, not the pixels
        // drawn.
        val frame = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        waitUntil {
            activity.window.decorView.draw(frame) // the drawer slides on as it is drawn
            // Advancing the looper by 100 ms between draws lets the drawer animation move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)
        }
        toolbar().menu.performIdentifierAction(R.id.setting, 0)
        // The settings screen is the next started activity because start already took the start-up
        // permission request off the list.
        assertEquals(FileSystemSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun createsRenamesAndDeletes() {
        openLocal("x.jpg", "y.jpg")
        // '*' may not appear in a file name, so OK on "a*b" must leave the disk unchanged.
        view<View>(R.id.addFolderButton).performClick(); idle()
        type(R.id.folderNameText, "a*b"); ok()
        assertFalse(tree.file("a*b").exists())
        view<View>(R.id.addFolderButton).performClick(); idle()
        type(R.id.folderNameText, "new"); ok()
        waitUntil { rows() == listOf("new", "x", "y") }
        assertTrue(tree.file("new").isDirectory)

        menu("x", R.id.rename)
        // The rename dialog starts with the name without its extension.
        assertEquals("x", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.nameText).text.toString())
        type(R.id.nameText, "y"); ok()
        // Renaming x to the existing name y must fail with a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "local filesystem node renaming error" }
        menu("x", R.id.rename)
        type(R.id.nameText, "w"); ok()
        waitUntil { rows() == listOf("new", "w", "y") }
        assertTrue(tree.file("w.jpg").exists())

        // A long click starts selection mode, with the count shown in the toolbar title; back
        // leaves it and restores the folder title.
        row("w").performLongClick(); idle()
        assertEquals("Selected 1", toolbar().title)
        activity.onBackPressed(); idle()
        assertEquals("Local files", toolbar().title)
        // In selection mode a plain click adds a row to the selection instead of opening it.
        row("w").performLongClick(); row("y").performClick(); idle()
        assertEquals("Selected 2", toolbar().title)
        toolbar().menu.performIdentifierAction(R.id.delete, 0); idle()
        // The confirmation lists the selected names, numbered, one per line.
        assertEquals("1. w\n2. y", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_list_items).text.toString())
        ok()
        waitUntil { rows() == listOf("new") }
        assertEquals(listOf("new"), tree.dir.list()!!.toList())
    }

    @Test
    fun copiesAndPastesIntoTheCurrentFolder() {
        openLocal("x.jpg", "d/")
        // The file gets content so that the last check proves the bytes were copied, not just an
        // empty file made.
        tree.file("x.jpg").writeText("scope")
        row("x").performLongClick(); idle()
        toolbar().menu.performIdentifierAction(R.id.copy, 0); idle()
        // Copying ends selection mode, and the paste item's title shows how many items are waiting
        // to be pasted.
        assertEquals("Local files", toolbar().title)
        assertEquals("1", toolbar().menu.findItem(R.id.paste).title)
        toolbar().menu.performIdentifierAction(R.id.paste, 0)
        // Pasting next to the original adds the suffix " (1)" instead of overwriting; afterwards
        // the paste item is hidden.
        waitUntil { rows() == listOf("d", "x", "x (1)") }
        assertFalse(toolbar().menu.findItem(R.id.paste).isVisible)

        // The first paste emptied the copy, so pasting into d brings only x (1).
        menu("x (1)", R.id.copy)
        open("d")
        toolbar().menu.performIdentifierAction(R.id.paste, 0)
        waitUntil { rows() == listOf("x (1)") }
        assertEquals("scope", tree.file("d/x (1).jpg").readText())
    }

    @Test
    fun listsFoldersFirstThenScopeAndReportFilesInNumberOrder() {
        // a.txt is hidden, and folders come first. Names compare by their numbers, so b9 precedes
        // b10 and img2 precedes img10; img2.jpg and img2.pdf both show as img2.
        openLocal("img10.jpg", "img2.pdf", "img2.jpg", "a.txt", "z/", "b10/", "b9/")
        assertEquals(listOf("b9", "b10", "z", "img2", "img2", "img10"), rows())
    }

    @Test
    fun uploadsTheSelectionAndSendsAFileToAChosenCloudFolder() {
        // A local cloud server with user u, password p and one default project with id 1.
        val server = CloudServer().addUser("u", "p").addProject("1", "One", true).start()
        // The lookup is lazy, so the finally block logs out only if the service was ever fetched.
        val cloud = lazy { GlobalContext.get().get<ServiceRegistry>().getService("cloudapi") }
        try {
            tree = LocalTree.create()
            // The server and the credentials are set before start, so the app logs in by itself
            // during start-up.
            settings.serverSettings.server = server.url()
            settings.serverSettings.credentials = android.util.Pair("u", "p")
            openLocal("x.jpg", "y.jpg", "z.jpg")
            tree.file("x.jpg").writeText("x data")
            waitUntil { cloud.value.isLoggedIn }
            row("x").performLongClick(); row("y").performClick(); idle()
            toolbar().menu.performIdentifierAction(R.id.send_to_cloud, 0)
            // Sending a selection creates a new folder in the project root, named FMS_results_
            // plus 14 digits, and uploads the files into it.
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Files uploaded to the folder FMS_results_") == true }
            val folder = server.names("1", null).single()
            assertTrue(folder.matches(Regex("FMS_results_\\d{14}")))
            val folderId = server.collectionId("1", null, folder)
            assertEquals(listOf("x.jpg", "y.jpg"), server.names("1", folderId).sorted())
            // The server stores the name and the extension apart, here as x and jpg.
            assertArrayEquals("x data".toByteArray(), server.fileData("1", folderId, "x", "jpg"))
            assertEquals("Local files", toolbar().title)

            // Sending a single file from the row menu first asks for a target folder in a chooser
            // dialog.
            menu("z", R.id.send_to_cloud)
            // The activity passes through stop, state saving and restart while the chooser is
            // open, and the dialog has to survive this.
            val saved = Bundle().also { controller.pause().stop().saveInstanceState(it).restart().start().resume() } // the app goes away and back
            // Writing the saved state into a Parcel fails the test if it holds a value that cannot
            // be parcelled.
            Parcel.obtain().writeBundle(saved)
            val chooser = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
            assertEquals(listOf("Local files", "Cloud files"), rows(chooser))
            row("Cloud files", chooser).performClick()
            waitUntil { rows(chooser) == listOf(folder) }
            row(folder, chooser).performClick()
            // The chooser lists folders only: the opened folder holds x and y but shows no rows,
            // and its name becomes the dialog title.
            waitUntil { rows(chooser).isEmpty() && ShadowDialog.getLatestDialog().findViewById<Toolbar>(R.id.toolbar).title == folder }
            ok()
            waitUntil { server.names("1", folderId).contains("z.jpg") }
        } finally {
            if (cloud.isInitialized()) cloud.value.logout()
            server.stop()
        }
    }

    @Test
    fun sharesFilesWithFoldersExpanded() {
        // d holds a file and a subfolder with a report, to show that sharing descends into nested
        // folders.
        openLocal("d/x.jpg", "d/e/y.pdf", "z.jpg")
        row("d").performLongClick(); row("z").performClick(); idle()
        toolbar().menu.performIdentifierAction(R.id.share, 0); idle()
        assertEquals("Local files", toolbar().title)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The names come from each URI's document id; selecting d shares the files inside it, not
        // d itself.
        assertEquals(listOf("x.jpg", "y.pdf", "z.jpg"),
            send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { File(DocumentsContract.getDocumentId(it)).name }.sorted())
    }

    @Test
    fun opensScopeFilesAndReportsAndReloadsWhenTheDocumentReturns() {
        tree = LocalTree.create()
        // s stands alone (group size 0). m1 and m2 are fibers 1 and 2 of a two-fiber group, and r
        // is a report.
        scope("s.jpg", 0, 0); scope("m1.jpg", 1, 2); scope("m2.jpg", 2, 2); make("r.pdf")
        openLocal()
        row("s").performClick()
        val single = started()
        assertEquals(AldarexDocumentActivity::class.java.name, single.intent.component!!.className)
        assertEquals("s", (single.intent.getSerializableExtra("document") as FileDocument).name)

        row("m2").performClick()
        // Opening a group member passes all of the group's files in fiber order, along with the
        // opened file's position, which is 1 for m2.
        val group = started().intent.getSerializableExtra("document") as FolderDocument
        assertEquals(listOf("m1", "m2"), group.children.map { it!!.name })
        assertEquals(1, group.selectedIndex)

        row("r").performClick()
        val report = started().intent
        assertEquals(ReportDocumentActivity::class.java.name, report.component!!.className)
        assertEquals("r", (report.getSerializableExtra("document") as ReportDocument).name)

        make("t.pdf")
        // Returning from a document with RESULT_OK must reload the list, which then shows t, added
        // in the meantime.
        shadowOf(activity).receiveResult(single.intent, Activity.RESULT_OK, null)
        waitUntil { rows() == listOf("m1", "m2", "r", "s", "t") }
    }

    @Test
    fun tellsWhenTheCloudIsNotConnected() {
        start()
        // Without a login, the cloud entry only shows a toast, and the root list stays as it was.
        row("Cloud files").performClick(); idle()
        assertEquals(app.getString(R.string.file_system_not_connected), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Local files", "Cloud files"), rows())
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
        // Both started lists are drained here, so later nextStartedActivity and started calls see
        // only what the test itself triggers.
        shadowOf(activity).apply { while (nextStartedActivityForResult != null) nextStartedActivity } // the start-up permission request
    }

    /** Starts the app with the tree as the stored Local folder and opens it. */
    private fun openLocal(vararg files: String) {
        if (!::tree.isInitialized) tree = LocalTree.create()
        make(*files)
        settings.serverSettings.localPath = tree.treeUri.toString()
        start()
        open("Local files")
    }

    private fun make(vararg paths: String) = paths.forEach {
        val file = tree.file(it)
        // A trailing / marks a folder. Files are created empty, together with their parent
        // folders.
        if (it.endsWith("/")) file.mkdirs() else { file.parentFile!!.mkdirs(); file.createNewFile() }
    }

    private fun scope(name: String, index: Int, mpoSize: Int) {
        // A small JPEG gets the result written into its EXIF; index and mpoSize set which fiber of
        // which group size the file is.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val result = FiberResult().apply { jobID = "J"; cableID = "C"; fiberID = "F"; traceID = "T"; this.index = index; this.mpoSize = mpoSize }
        tree.file(name).writeBytes(FiberAnalyser.setExifForScopeJpeg(jpeg.toByteArray(), result))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The swipe layout's spinner shows while a load runs, so the end of the spinner marks the list
     * as loaded.
     */
    private fun waitLoaded() = waitUntil { !view<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }

    private fun open(name: String) {
        row(name).performClick()
        waitLoaded()
    }

    /**
     * The browser is the activity's first fragment, and every view lookup goes through its view.
     */
    private fun <T : View> view(id: Int): T = activity.supportFragmentManager.fragments[0].requireView().findViewById(id)

    private fun toolbar() = view<Toolbar>(R.id.toolbar)

    /**
     * The navigation icon is taken as the toolbar's first ImageButton child.
     */
    private fun navigationButton() = toolbar().let { t -> (0 until t.childCount).map { t.getChildAt(it) }.first { it is ImageButton } }

    /**
     * SwipeRefreshLayout keeps its listener in a private field; reading it by reflection lets a
     * test start a refresh without a swipe gesture.
     */
    private fun refreshListener(): SwipeRefreshLayout.OnRefreshListener =
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(view<SwipeRefreshLayout>(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener

    /**
     * Measuring and laying out the list by hand turns the adapter's rows into child views at once;
     * only the rows that fit in 1080 by 1920 pixels are returned.
     */
    private fun laidOut(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        .let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun rows(list: RecyclerView = view(R.id.recyclerView)) =
        laidOut(list).map { it.findViewById<TextView>(R.id.nodeName).text.toString() }

    private fun row(name: String, list: RecyclerView = view(R.id.recyclerView)) =
        laidOut(list).first { it.findViewById<TextView>(R.id.nodeName).text == name }

    private fun crumbs() = laidOut(view(R.id.pathRecyclerView)).map { it.findViewById<TextView>(R.id.tv_node_name).text.toString() }

    private fun crumb(name: String) = laidOut(view(R.id.pathRecyclerView)).first { it.findViewById<TextView>(R.id.tv_node_name).text == name }

    /** Picks an item of the row's popup menu. */
    private fun menu(name: String, item: Int) {
        row(name).findViewById<View>(R.id.nodeMenu).performClick(); idle()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // The item is found by its id, so the test does not depend on the order of the menu.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == item }
        list.performItemClick(null, position, 0); idle()
    }

    private fun type(id: Int, text: String) = ShadowDialog.getLatestDialog().findViewById<EditText>(id).setText(text)

    private fun ok() {
        val dialog = ShadowDialog.getLatestDialog()
        // A dialog may be the AndroidX or the platform AlertDialog, which share no type, so both
        // cases are handled.
        val button: Button = if (dialog is AlertDialog) dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        button.performClick(); idle()
    }

    /** The next activity the app started, once it has started one. */
    private fun started(): ShadowActivity.IntentForResult {
        var next: ShadowActivity.IntentForResult? = null
        waitUntil { shadowOf(activity).nextStartedActivityForResult.also { next = it } != null }
        // The same intent is also taken off the plain started list, keeping it in step with the
        // for-result list so that the next call finds the next intent.
        shadowOf(activity).nextStartedActivity
        return next!!
    }
}
