/*
 * Exercises the app's cloud file service, taken from the ServiceRegistry in Koin, against a local
 * CloudServer. It covers login from stored credentials, choosing a project, and creating, reading,
 * renaming, copying and deleting nodes, each checked on the server side. cloudWith writes the
 * server URL and credentials into the settings before it asks the registry for the service. Login
 * runs in the background, so tests wait for isLoggedIn. After each test the app is stopped, the
 * CloudApiClient singleton's credentials are cleared and the server is stopped.
 */
package storage

import android.os.Looper
import android.util.Pair
import androidx.documentfile.provider.DocumentFile
import app.cloud2.CloudApiClient
import app.files.ReportFileTypes
import app.files.UniqueFileNamer
import app.prefs.AppSettings
import cloud.CloudServer
import locator.Locator
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.LocalTree
import testutil.waitUntil
import vfs.AccountService
import vfs.AccountService.LoginState
import vfs.FileSystemException
import vfs.Name
import vfs.Node
import vfs.ServiceRegistry

/** Cloud storage: the cloud service of the app's ServiceRegistry against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudStorageTest {

    /**
     * Built per test instance, so every test gets its own server, with two users, one of them with
     * an empty password, and two projects.
     */
    private val server = CloudServer().addUser("u", "p").addUser("nopass", "")
        .addProject("1", "One", true).addProject("2", "Two", false).start()
    private val jpg = ReportFileTypes.scopeFileType

    @After
    fun stop() {
        stopApp()
        CloudApiClient.getInstance().clearCredentials()
        server.stop()
    }

    /** Stores the server and the credentials, then builds the registry as the app does. */
    private fun cloudWith(login: String, password: String): AccountService {
        val settings = GlobalContext.get().get<AppSettings>().serverSettings
        settings.server = server.url()
        settings.credentials = Pair(login, password)
        return GlobalContext.get().get<ServiceRegistry>().getService("cloudapi")
    }

    /**
     * Child names without extensions, sorted so that listing order does not matter.
     */
    private fun Node.names() = children.map { it.name.name }.sorted()

    @Test
    fun storedCredentialsLogInAndFilesGoUpComeBackAndGo() {
        val cloud = cloudWith("u", "p")
        waitUntil { cloud.isLoggedIn }
        // Both projects are listed, and the first is selected after login.
        assertEquals(listOf("1", "2"), cloud.accounts.map { it.id })
        assertEquals("1", cloud.account.id)

        val root = cloud.nodeProvider.root
        val folder = root.createFolder("scans")
        // The server-side id of the new folder, needed to query its contents directly.
        val folderId = server.collectionId("1", null, "scans")
        val data = ByteArray(3000) { (it % 7).toByte() }
        // UniqueFileNamer only renames on a clash, so the first file keeps the name a.
        val file = folder.createFile(Name("a", jpg), UniqueFileNamer(), data.inputStream())
        assertEquals(Name("a", jpg), file.name)
        assertArrayEquals(data, server.fileData("1", folderId, "a", "jpg"))
        // A clash gets a new name
        val second = folder.createFile(Name("a", jpg), UniqueFileNamer(), byteArrayOf(1).inputStream())
        assertEquals(Name("a (1)", jpg), second.name)

        assertEquals(listOf("scans"), root.names())
        assertEquals(listOf("a", "a (1)"), folder.names())
        // Reading back through the node returns exactly the uploaded bytes.
        assertArrayEquals(data, file.contentStream.use { it.readBytes() })

        // Round-trips the locator through its string form with ids; findNode must rebuild the node
        // together with its parent.
        val found = cloud.nodeProvider.findNode(Locator.parse(file.locator.toStringWithIds()))
        assertEquals(file.name, found.name)
        assertEquals("scans", found.parent.name.name)
        assertArrayEquals(data, found.contentStream.use { it.readBytes() })

        file.rename(Name("b", jpg))
        // The rename is checked both on the server and in the node's children.
        assertEquals(listOf("a (1).jpg", "b.jpg"), server.names("1", folderId).sorted())
        assertEquals(listOf(Name("a (1)", jpg), Name("b", jpg)), folder.children.map { it.name }.sortedBy { it.name })
        second.delete()
        assertEquals(listOf("b.jpg"), server.names("1", folderId))

        // Items belong to the chosen project
        cloud.account = cloud.accounts[1]
        // Project 2 shows an empty root; switching back to project 1 is needed before the folder
        // can be deleted there.
        assertEquals(emptyList<String>(), root.names())
        cloud.account = cloud.accounts[0]
        // Deleting the folder removes it and its files from the project's top level.
        folder.delete()
        assertEquals(emptyList<String>(), server.names("1", null))

        cloud.logout()
        // Logout is asynchronous, so the test waits for the state to change.
        waitUntil { !cloud.isLoggedIn }
    }

    @Test
    fun aLocalFolderUploadsIntoTheCloudAndCopiesWithinIt() {
        val tree = LocalTree.create()
        tree.file("sub").mkdir()
        tree.file("sub/c.jpg").writeBytes(byteArrayOf(5, 6))
        val cloud = cloudWith("u", "p")
        val local = GlobalContext.get().get<ServiceRegistry>().getService("com-optixsoft-filesystem-local")
        // Gives the local service the temp tree as its root, so its root's single child is the sub
        // folder.
        local.setRootFolder(DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), tree.treeUri)!!)
        waitUntil { cloud.isLoggedIn }

        // Copying a local folder into the cloud root uploads the folder together with its file.
        val result = cloud.nodeProvider.root.copyHere(local.nodeProvider.root.children.single(), UniqueFileNamer())
        assertEquals(Node.CopyResult.Success, result)
        assertArrayEquals(byteArrayOf(5, 6), server.fileData("1", server.collectionId("1", null, "sub"), "c", "jpg"))

        // A cloud folder copied into another cloud folder
        val other = cloud.nodeProvider.root.createFolder("other")
        val sub = cloud.nodeProvider.root.children.single { it.name.name == "sub" }
        assertEquals(Node.CopyResult.Success, other.copyHere(sub, UniqueFileNamer()))
        // Finds sub inside other by chaining collection lookups from the project's top level.
        val copy = server.collectionId("1", server.collectionId("1", null, "other"), "sub")
        assertArrayEquals(byteArrayOf(5, 6), server.fileData("1", copy, "c", "jpg"))
    }

    @Test
    fun aLocatorOfADeletedItemFindsNoNode() {
        val cloud = cloudWith("u", "p")
        waitUntil { cloud.isLoggedIn }
        val folder = cloud.nodeProvider.root.createFolder("old")
        val locator = folder.createFolder("inner").locator
        // The folder is deleted on the server while the locator still points at inner inside it.
        folder.delete()

        // findNode throws a FileSystemException instead of returning a node for an item that is
        // gone.
        val error = runCatching { cloud.nodeProvider.findNode(locator) }.exceptionOrNull()
        assertTrue(error is FileSystemException)
        assertEquals("Node not found!", error!!.message)
    }

    @Test
    fun emptyCredentialsStartNoLogin() {
        val cloud = cloudWith("nopass", "")
        // Time for a login thread, had one started
        Thread.sleep(1000)
        // Runs anything a login attempt would have posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cloud.isLoggedIn)
        assertFalse(CloudApiClient.getInstance().isConnected)

        // A failed login's error is handed out once: a logout or a silent failure after it brings none
        var logouts = 0
        // Counts LogOut states; logouts is reset to 1 after each round, so a round waits for the
        // failed login's LogOut (2) and then the one that follows it (3).
        cloud.state.observeForever { if (it == LoginState.LogOut) logouts++ }
        for (after in listOf({ cloud.logout() }, { cloud.login(server.url(), Pair("nopass", "wrong"), true) })) {
            cloud.login(server.url(), Pair("nopass", "wrong"), false)
            waitUntil { logouts == 2 }
            after()
            waitUntil { logouts == 3 }
            // By the time of the second LogOut the error has already been taken, so it yields
            // none.
            assertNull(LoginState.LogOut.takeToken())
            logouts = 1
        }

        // The server takes them when asked
        cloud.login(server.url(), Pair("nopass", ""), false)
        // The empty password itself is accepted, so no login happened earlier because of the empty
        // credentials, not because the server refused them.
        waitUntil { cloud.isLoggedIn }
    }
}
