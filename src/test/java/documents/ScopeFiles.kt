/*
 * Test helpers that write scope JPEGs into a fresh local document tree and read them back as the
 * app's filesystem nodes. Creating a ScopeFiles points the local filesystem service at its tree,
 * and save, node and root all rely on that, so they only make sense after construction. save
 * builds a two-colour JPEG, embeds a FiberResult via FiberAnalyser.setExifForScopeJpeg and
 * resolves the written file through node. result builds a valid FiberResult with fixed IDs, and
 * startedBy captures the intent a launcher activity fires and starts the target activity from it.
 */
package documents

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import androidx.documentfile.provider.DocumentFile
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testutil.LocalTree
import vfs.Node
import vfs.ServiceRegistry
import java.io.ByteArrayOutputStream

/** Saved scope results in a local tree that the app's local filesystem has as its root. */
class ScopeFiles {
    /**
     * Each instance gets its own tree, so two ScopeFiles do not share files.
     */
    val tree = LocalTree.create()

    init {
        val app = RuntimeEnvironment.getApplication()
        // The root is replaced on the shared service from Koin's global context, so the most
        // recently built ScopeFiles decides what root() and node() see.
        GlobalContext.get().get<ServiceRegistry>().getService("com-optixsoft-filesystem-local")
            .setRootFolder(DocumentFile.fromTreeUri(app, tree.treeUri)!!)
    }

    /** Writes a scope file as the measure screen saves it: analysis | source image, result inside. */
    fun save(path: String, result: FiberResult): Node {
        // The 128x48 image has its left 64 columns red and its right 64 grey, so the two halves of
        // the saved image differ.
        val half = 64
        val image = Bitmap.createBitmap(half * 2, 48, Bitmap.Config.ARGB_8888)
        for (x in 0 until half * 2) for (y in 0 until 48) image.setPixel(x, y, if (x < half) Color.RED else Color.GRAY)
        val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Missing parent folders are created first, and the bytes written are the JPEG with the
        // result added by setExifForScopeJpeg.
        tree.file(path).apply { parentFile!!.mkdirs() }.writeBytes(FiberAnalyser.setExifForScopeJpeg(jpeg, result))
        return node(path)
    }

    /** The app's node of a file or folder of the tree. */
    fun node(path: String): Node = path.split("/").fold(root()) { node, name ->
        node.children.first { it.name.name == name.substringBeforeLast(".jpg").substringBeforeLast(".pdf") }
    }

    /**
     * Looked up from the service on every call, so it follows whichever tree the latest ScopeFiles
     * set as root.
     */
    fun root(): Node = GlobalContext.get().get<ServiceRegistry>().getService("com-optixsoft-filesystem-local").nodeProvider.root
}

/**
 * Every zone passes except B, which follows zoneB, and the result is always marked valid.
 */
fun result(conclusion: FiberResult.Conclusion, index: Int = 0, mpoSize: Int = 0, zoneB: Boolean = true) = FiberResult().apply {
    isValid = true
    this.conclusion = conclusion.ordinal
    isPassAZone = true; isPassBZone = zoneB; isPassCZone = true; isPassDZone = true
    // Any positive mpoSize selects the MPO UPC tip; zero or less selects the LC tip.
    tipTypeIndex = if (mpoSize > 0) FiberResult.TipType.mpoUPCType.ordinal else FiberResult.TipType.lcType.ordinal
    analysisParamIndex = 2
    jobID = "J1"; cableID = "C1"; fiberID = "F$index"; traceID = "T1"
    this.index = index; this.mpoSize = mpoSize
    // The table's zone B cell reads PASS or FAIL in step with isPassBZone.
    tableHTML = "<table><tr><td>B</td><td>${if (zoneB) "PASS" else "FAIL"}</td></tr></table>"
}

/** The activity that the Navigator call starts, created from the intent it builds. */
fun <T : Activity> startedBy(type: Class<T>, open: (Activity) -> Unit): ActivityController<T> {
    // A bare Activity serves as the launcher, so the only intent it fires is the one that open
    // triggers.
    val starter = Robolectric.buildActivity(Activity::class.java).setup().get()
    open(starter)
    // nextStartedActivity takes the most recent started intent from the shadow; if open started
    // nothing, it is null and the component access below throws.
    val intent = shadowOf(starter).nextStartedActivity
    check(intent.component!!.className == type.name) { "started ${intent.component}" }
    // The target activity is created and set up from the captured intent, so it sees the same
    // extras the launcher sent.
    return Robolectric.buildActivity(type, intent).setup()
}
