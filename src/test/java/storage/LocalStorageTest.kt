package storage

import androidx.documentfile.provider.DocumentFile
import app.files.ReportFileTypes
import app.files.UniqueFileNamer
import locator.Locator
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.LocalTree
import vfs.AccountService
import vfs.Name
import vfs.NameResolver
import vfs.Node
import vfs.ServiceRegistry

/** Local storage: the LocalFilesystem of the app's ServiceRegistry over a picked folder. */
@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {

    private lateinit var tree: LocalTree
    private lateinit var local: AccountService
    private val jpg = ReportFileTypes.scopeFileType
    private val pdf = ReportFileTypes.reportFileType

    @Before
    fun setUp() {
        tree = LocalTree.create()
        tree.file("a.jpg").writeBytes(byteArrayOf(1, 2, 3))
        tree.file("b.pdf").writeBytes(byteArrayOf(4))
        tree.file("notes.txt").writeText("not listed")
        tree.file("sub").mkdir()
        tree.file("sub/c.jpg").writeBytes(byteArrayOf(5, 6))
        local = GlobalContext.get().get<ServiceRegistry>().getService("com-optixsoft-filesystem-local")
        local.setRootFolder(DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), tree.treeUri)!!)
    }

    @After
    fun stop() = stopApp()

    private fun Node.child(name: String) = children.single { it.name.name == name }
    private fun Node.names() = children.map { "${it.name.name}:${it.name.mimeType}" }.sorted()

    @Test
    fun listsCreatesReadsRenamesCopiesAndDeletes() {
        val root = local.nodeProvider.root
        assertEquals(listOf("a:$jpg", "b:$pdf", "sub:undefined/undefined"), root.names())
        assertTrue(root.child("sub").isFolder)

        val folder = root.createFolder("new")
        assertTrue(tree.file("new").isDirectory)

        // A clash with a.jpg gets a unique name
        val file = root.createFile(Name("a", jpg), UniqueFileNamer(), byteArrayOf(7, 8).inputStream())
        assertEquals(Name("a (1)", jpg), file.name)
        assertArrayEquals(byteArrayOf(7, 8), tree.file("a (1).jpg").readBytes())
        assertArrayEquals(byteArrayOf(7, 8), file.contentStream.use { it.readBytes() })
        assertArrayEquals(byteArrayOf(1, 2, 3), tree.file("a.jpg").readBytes())

        file.rename(Name("renamed", jpg))
        assertEquals("renamed", file.name.name)
        assertTrue(tree.file("renamed.jpg").exists())
        assertFalse(tree.file("a (1).jpg").exists())

        // A tree into a folder, then into the root where "sub" already stands
        assertEquals(Node.CopyResult.Success, folder.copyHere(root.child("sub"), UniqueFileNamer()))
        assertArrayEquals(byteArrayOf(5, 6), tree.file("new/sub/c.jpg").readBytes())
        root.copyHere(root.child("sub"), UniqueFileNamer())
        assertArrayEquals(byteArrayOf(5, 6), tree.file("sub (1)/c.jpg").readBytes())

        folder.delete()
        assertFalse(tree.file("new").exists())
        assertEquals(listOf("a", "b", "renamed", "sub", "sub (1)"), root.children.map { it.name.name }.sorted())
    }

    @Test
    fun locatorTurnsBackIntoTheSameNode() {
        val node = local.nodeProvider.root.child("sub").child("c")
        val text = node.locator.toStringWithIds()

        val found = local.nodeProvider.findNode(Locator.parse(text))
        assertEquals(node.name, found.name)
        assertEquals(node.path, found.path)
        assertEquals("sub", found.parent.name.name)
        assertNull(found.parent.parent.parent)
        assertEquals(text, found.locator.toStringWithIds())
        assertArrayEquals(byteArrayOf(5, 6), found.contentStream.use { it.readBytes() })
    }

    @Test
    fun unknownLocatorsFindNoNode() {
        val registry = GlobalContext.get().get<ServiceRegistry>()
        assertNull(registry.getService("no-such-storage"))
        assertNull(Locator.parse("not a locator"))

        val gone = local.nodeProvider.root.child("a").locator
        tree.file("a.jpg").delete()
        assertTrue(runCatching { local.nodeProvider.findNode(gone) }.isFailure)
    }

    @Test
    fun copyKeepsEachNameWithItsNodeAndSkipsWhatTheResolverDrops() {
        // Listed as c.JPG, c.K (a folder), c.jpg, d.jpg; both files named c are the Name ("c", jpg)
        tree.file("sub/c.jpg").renameTo(tree.file("sub/c.JPG"))
        tree.file("sub/c.K").mkdir()
        tree.file("sub/c.jpg").writeBytes(byteArrayOf(9))
        tree.file("sub/d.jpg").writeBytes(byteArrayOf(10))
        val root = local.nodeProvider.root
        // Keeps every name as it is, and skips d
        val resolver = NameResolver { name, _ -> if (name.name == "d") null else name }

        root.createFolder("target").copyHere(root.child("sub"), resolver)

        val copied = tree.file("target/sub").listFiles()!!
        assertEquals(listOf("c.K"), copied.filter { it.isDirectory }.map { it.name })
        assertEquals(setOf(listOf<Byte>(5, 6), listOf<Byte>(9)), copied.filter { it.isFile }.map { it.readBytes().toList() }.toSet())
    }
}
