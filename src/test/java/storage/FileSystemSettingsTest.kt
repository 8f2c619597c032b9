package storage

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.cloud2.CloudApiClient
import app.prefs.AppSettings
import cloud.CloudServer
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.filesystem.setting.FileSystemSettingActivity
import navigation.Navigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.LocalTree
import testutil.waitUntil
import vfs.ServiceRegistry

/** The data-source settings screen, started as Navigator starts it. */
@RunWith(RobolectricTestRunner::class)
class FileSystemSettingsTest {

    private val server = CloudServer().addUser("u", "p").addProject("1", "One", true).addProject("2", "Two", false).start()
    private val app = RuntimeEnvironment.getApplication()
    private val settings get() = GlobalContext.get().get<AppSettings>().serverSettings
    private val cloud get() = GlobalContext.get().get<ServiceRegistry>().getService("cloudapi")
    private lateinit var activity: Activity

    @After
    fun stop() {
        stopApp()
        CloudApiClient.getInstance().clearCredentials()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() {
        settings.server = server.url()
        val starter = Robolectric.buildActivity(Activity::class.java).setup().get()
        Navigator.openFileSystemSetting(starter)
        activity = Robolectric.buildActivity(FileSystemSettingActivity::class.java, shadowOf(starter).nextStartedActivity).setup().get()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /** Opens the overflow menu of the cloud settings and clicks the item. */
    private fun menu(itemId: Int) {
        activity.findViewById<View>(R.id.settings).performClick()
        idle()
        fun find(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val list = find(shadowOf(app).latestPopupWindow.contentView)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(null, position, 0)
        idle()
    }

    private fun connectButton() = activity.findViewById<Button>(R.id.login_button)

    @Test
    fun changedServerAndLoginConnectAndShowTheProjects() {
        start()
        assertEquals(server.url(), text(R.id.server))

        menu(R.id.change_server)
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://api.cloud.example/v1/", settings.server)
        assertEquals(settings.server, text(R.id.server))
        menu(R.id.change_server)
        dialog().findViewById<EditText>(R.id.server_edit)!!.setText(server.url())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(server.url(), text(R.id.server))

        menu(R.id.change_login)
        dialog().findViewById<EditText>(R.id.login_edit)!!.setText("u")
        dialog().findViewById<EditText>(R.id.password_edit)!!.setText("p")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("u", text(R.id.username))
        assertEquals(Pair("u", "p"), settings.credentials)

        connectButton().performClick()
        waitUntil { connectButton().text == activity.getString(R.string.disconnect) }
        val spinner = activity.findViewById<Spinner>(R.id.project_spinner)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(listOf(activity.getString(R.string.default1), "Two"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })

        spinner.setSelection(1, false)
        idle()
        assertEquals("2", cloud.account.id)

        connectButton().performClick()
        waitUntil { connectButton().text == activity.getString(R.string.connect) }
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndStaysLoggedOut() {
        start()
        settings.credentials = Pair("u", "wrong")

        connectButton().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Internal server error (Unauthorized)!", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.connect), connectButton().text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.project_spinner).visibility)
        assertTrue(!cloud.isLoggedIn)
    }

    @Test
    fun picksTheLocalFolderAndOpensTheRegistrationPage() {
        val tree = LocalTree.create()
        tree.file("primary:Docs").mkdir()
        val picked = DocumentsContract.buildTreeDocumentUri(LocalTree.AUTHORITY, tree.file("primary:Docs").absolutePath)
        start()

        activity.findViewById<View>(R.id.project).performClick()
        idle()
        press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        idle()

        assertTrue(tree.file("primary:Docs/Fiberizer").isDirectory)
        assertEquals("Docs/Fiberizer", text(R.id.filepath))
        val root = GlobalContext.get().get<ServiceRegistry>().getService("com-optixsoft-filesystem-local").nodeProvider.root
        assertEquals("Fiberizer", root.name.name)
        assertEquals(root.path, settings.localPath)
        assertEquals(listOf(picked), app.contentResolver.persistedUriPermissions.map { it.uri })

        menu(R.id.register)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https", browser.data!!.scheme)
    }
}
