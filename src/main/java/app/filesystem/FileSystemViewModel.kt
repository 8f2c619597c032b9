/*
 * Browses storage services and their folders, and runs file operations on the nodes it lists. It
 * starts at an artificial root whose children are one entry for each service (local, then cloud).
 * openNode routes service entries to their provider's root, folder nodes to a listing coroutine,
 * and file nodes to the subclass's openFile. Listings land in filesState as loading, success or
 * error, and loadJob is cancelled whenever the current node changes, so only the newest listing is
 * published. Copy, delete, rename, create-folder and upload run as Completables on the IO
 * scheduler, toggle the inherited progress state, then either refresh the current node or post the
 * error message.
 */
package app.filesystem

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.files.UniqueFileNamer
import app.prefs.AppSettings
import base.BaseViewModel
import com.selnovio.fiberscopeapp.R
import document.Document
import events.EventSource
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locator.Locator
import resource.ResourceState
import vfs.AccountService
import vfs.ArtificialNode
import vfs.FileSystemException
import vfs.Name
import vfs.NameResolver
import vfs.Node
import vfs.ServiceRegistry
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

/**
 * Subclasses decide what opening a file means. isReadOnly only seeds the readOnly LiveData, which
 * stops selectNodeForEdit from starting a selection.
 */
abstract class FileSystemViewModel(
    private val appContext: Context,
    protected val settings: AppSettings,
    private val servicesContainer: ServiceRegistry,
    private val filesFilter: NodeFilter,
    isReadOnly: Boolean,
) : BaseViewModel() {
    /**
     * Holds the one running listing; setCurrentNode cancels it before switching, so a slow old
     * folder cannot overwrite a newer listing.
     */
    private var loadJob: Job? = null
    private val readOnly = MutableLiveData<Boolean>()
    private val currentViewMode = MutableLiveData<ViewMode>()
    private val currentSelected = MutableLiveData<FileSystemNodeModel>()
    private val filesState = MutableLiveData<ResourceState<List<FileSystemNodeModel>>>()
    /**
     * Separate from the isChecked flags on listed models; paste and upload read this list and then
     * clear it to null.
     */
    private val selectedItems = MutableLiveData<List<FileSystemNodeModel>>()
    private val documentEvents = EventSource<Document>()

    /**
     * Initializers run in declaration order, so readOnly is set before the later init block calls
     * showRootNodes.
     */
    init {
        readOnly.value = isReadOnly
    }

    /**
     * Must exist before root items are built; its order (local, then cloud) is the order of the
     * root list.
     */
    private val serviceEntries = createServiceEntries()
    private val nameResolver: NameResolver = UniqueFileNamer()
    /**
     * Its null parent makes returnUp return false at the top level, and openFolder compares
     * against this instance to redisplay the root list.
     */
    private val root = FileSystemNodeModel(
        null,
        appContext.getString(R.string.main_menu_data_sources),
        "Root node not supposed to be shown to user",
        0,
        ArtificialNode()
    )

    /**
     * Runs after serviceEntries and root are set but before the pattern and comparator below;
     * showRootNodes neither sorts nor filters, so it does not touch them.
     */
    init {
        showRootNodes()
    }

    /**
     * Zero-width split at every digit/non-digit boundary, for example "img12b" becomes "img",
     * "12", "b".
     */
    private val numberSplitPattern = Pattern.compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)")
    private val nodeComparator: Comparator<Node> = Comparator { a, b ->
        compareNodes(a, b)
    }

    private fun createServiceEntries(): List<ServiceEntry> {
        val entries = mutableListOf<ServiceEntry>()

        entries.add(createLocalEntry())
        entries.add(createCloudEntry())

        return entries
    }

    private fun createCloudEntry(): ServiceEntry {
        val item = servicesContainer.getService("cloudapi")

        return ServiceEntry(
            item,
            appContext.getString(R.string.cloud_files),
            R.drawable.file_list_cloud,
            R.drawable.file_list_cloud_grayscale
        )
    }

    private fun createLocalEntry(): ServiceEntry {
        val item = servicesContainer.getService("com-optixsoft-filesystem-local")

        return ServiceEntry(
            item,
            appContext.getString(R.string.local_files),
            R.drawable.file_list_local,
            R.drawable.file_list_local_grayscale
        )
    }

    /**
     * Called by openNodeByType for any node whose isFolder is false.
     */
    protected abstract fun openFile(nodeModel: FileSystemNodeModel)

    private fun openFolder(folder: FileSystemNodeModel) {
        val isRoot = folder == root

        if (isRoot) showRootNodes()
        else enterFolder(folder)
    }

    protected fun enterFolder(node: FileSystemNodeModel) {
        setCurrentNode(node)
        currentViewMode.value = ViewMode.Navigation
        startFolderStreaming(node)
    }

    /**
     * Returns true at once if the service already has a provider; otherwise it tries the saved
     * tree URI and returns false when that cannot be parsed or no longer exists.
     */
    fun ensureDocumentAccess(service: AccountService): Boolean {
        if (service.nodeProvider != null) return true

        val docFile = parseDocumentFile(settings.serverSettings.localPath) ?: return false
        if (!docFile.exists())
            return false

        service.setRootFolder(docFile)
        return true
    }

    fun getReadOnly(): MutableLiveData<Boolean> = readOnly

    val documents: EventSource<Document> get() = documentEvents

    fun getSelectedItems(): MutableLiveData<List<FileSystemNodeModel>> = selectedItems

    val mode: MutableLiveData<ViewMode> get() = currentViewMode

    val nodesResult: MutableLiveData<ResourceState<List<FileSystemNodeModel>>> get() = filesState

    val currentNode: MutableLiveData<FileSystemNodeModel> get() = currentSelected

    /**
     * Root entries carry a service and no listing of their own, so they go through the login
     * check; every other model is dispatched on its vfs node.
     */
    fun openNode(node: FileSystemNodeModel) {
        if (node.service != null) {
            openServiceNode(node)
        } else {
            openNodeByType(node)
        }
    }

    /**
     * The URL is resolved on the calling thread, so an unknown scheme throws here rather than
     * reaching the error callback.
     */
    fun copyNode(nodeUrl: String, nodeFolder: Node) {
        val nodes = ArrayList<Node>()
        nodes.add(findNodeByUrl(nodeUrl))
        copyNodes(nodeFolder, nodes)
    }

    fun createFolder(nodeModel: FileSystemNodeModel, name: String) {
        val node = nodeModel.node
        // The node!! dereference sits inside the action, so a null node reaches the error callback
        // as a message instead of crashing the caller.
        disposable.add(
            Completable.fromAction { node!!.createFolder(name) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { state.value = Pair(true, appContext.getString(R.string.progress)) }
                .doFinally { state.value = Pair(false, "") }
                .subscribe(
                    { refresh() },
                    { message.value = it.message }
                )
        )
    }

    /**
     * Deletes run in array order; if one fails, the rest are skipped, the ones already deleted
     * stay deleted, and no refresh happens.
     */
    fun deleteNodes(nodeUrlArray: Array<String>) {
        disposable.add(
            Completable.fromAction {
                for (nodeUrl in nodeUrlArray) {
                    findNodeByUrl(nodeUrl).delete()
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { state.value = Pair(true, appContext.getString(R.string.progress)) }
                .doFinally { state.value = Pair(false, "") }
                .subscribe(
                    { refresh() },
                    { message.value = it.message }
                )
        )
    }

    fun onNodeClicked(node: FileSystemNodeModel) {
        if (ViewMode.Editable == currentViewMode.value)
            toggleNodeSelection(node)
        else
            openNode(node)
    }

    /**
     * Needs the current model to have a vfs node and selectedItems to be non-null; otherwise this
     * throws on the main thread.
     */
    fun pasteSelectedNodes() {
        val target = currentSelected.value!!.node!!
        copySelectedNodes(target)
    }

    private fun copySelectedNodes(folderNode: Node) {
        // Copies the list into a new one before selectedItems is cleared, so the copy works from a
        // stable snapshot.
        val nodes: List<Node> = selectedItems.value!!.map { it.node!! }.toMutableList()
        selectedItems.value = null
        copyNodes(folderNode, nodes)
    }

    fun uploadSelectedNodes() {
        val nodes: List<Node> = selectedItems.value!!.map { it.node!! }.toMutableList()
        selectedItems.value = null
        uploadNodesToCloud(nodes)
    }

    /**
     * Reads the isChecked flags of the current listing, not selectedItems; it throws if no listing
     * data has been published yet.
     */
    fun getSelectedNodes(): List<FileSystemNodeModel> {
        val list = filesState.value!!.data
        return list!!.filter { node -> node.isChecked }
    }

    fun renameNode(nodeUrl: String, name: String) {
        disposable.add(
            Completable.fromAction {
                val node = findNodeByUrl(nodeUrl)
                // The old MIME type is kept; the name argument replaces the whole name.
                node.rename(Name(name, node.name.mimeType))
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { state.value = Pair(true, appContext.getString(R.string.progress)) }
                .doFinally { state.value = Pair(false, "") }
                .subscribe(
                    { refresh() },
                    { message.value = it.message ?: appContext.getString(R.string.error) }
                )
        )
    }

    /**
     * In the root list this opens the service, in selection mode it toggles the item, and during
     * navigation it starts a new selection holding only this item.
     */
    fun handleNodeAction(node: FileSystemNodeModel) {
        when {
            ViewMode.DataSource == currentViewMode.value -> {
                openNode(node)
            }

            ViewMode.Editable == currentViewMode.value -> {
                toggleNodeSelection(node)
            }

            else -> {
                selectNodeForEdit(node)
            }
        }
    }

    /**
     * Linear match of service.name against a locator namespace; returns null when no entry
     * matches.
     */
    protected fun findServiceByScheme(scheme: String): AccountService? {
        for (serviceEntry in serviceEntries) {
            if (serviceEntry.service.name == scheme) return serviceEntry.service
        }
        return null
    }

    fun openNodeByType(node: FileSystemNodeModel) {
        val vfsNode = node.node!!
        val isFolder = vfsNode.isFolder

        if (isFolder) {
            openFolder(node)
        } else {
            openFile(node)
        }
    }

    /**
     * Any exception from parsing or from DocumentFile.fromTreeUri yields null, just like an
     * unsupported URI.
     */
    fun parseDocumentFile(uriString: String): DocumentFile? {
        var doc: DocumentFile? = null
        try {
            doc = DocumentFile.fromTreeUri(
                appContext,
                Uri.parse(uriString)
            )
        } catch (ex: Exception) {
        }
        return doc
    }

    /**
     * Leaving selection mode counts as a back step; otherwise it opens the parent, and returns
     * false only when the current node has no parent, as at root.
     */
    fun returnUp(): Boolean {
        if (currentViewMode.value == ViewMode.Editable) {
            returnToNavigation()
            return true
        }

        val current = currentSelected.value
        val parent = current!!.parent ?: return false
        openNode(parent)
        return true
    }

    /**
     * Only resets flags; callers republish filesState themselves if the view must redraw.
     */
    fun clearSelection() {
        val state = filesState.value
        if (state != null) {
            val list = state.data
            if (list != null) {
                for (node in list) {
                    node.isChecked = false
                }
            }
        }
    }

    /**
     * Re-lists whatever node is current, so results of file operations become visible.
     */
    fun refresh() {
        openNode(currentSelected.value!!)
    }

    /**
     * Persists the chosen tree URI, clears the measurement path, points the service at the new
     * root, and opens it.
     */
    fun attachSelectedService(nodeModel: FileSystemNodeModel, documentFile: DocumentFile) {
        if (nodeModel.service != null) {
            settings.serverSettings.localPath = documentFile.uri.toString()
            settings.measurementSettings.measPath = ""
            nodeModel.service?.setRootFolder(documentFile)
            openServiceNode(nodeModel)
        }
    }

    fun setSelectedItems(fileSystemNodeModelList: List<FileSystemNodeModel>) {
        selectedItems.value = fileSystemNodeModelList
    }

    fun setSelectedItem(fileSystemNodeModel: FileSystemNodeModel) {
        val list = ArrayList<FileSystemNodeModel>()
        list.add(fileSystemNodeModel)
        setSelectedItems(list)
    }

    /**
     * A service that is not logged in only gets a message; the current node, mode and listing stay
     * as they were.
     */
    protected fun openServiceNode(item: FileSystemNodeModel) {
        val service = item.service!!

        if (!service.isLoggedIn) {
            message.postValue(appContext.getString(R.string.file_system_not_connected))
            return
        }

        setCurrentNode(item)
        currentViewMode.value = ViewMode.Navigation
        startServiceNodeStreaming(item)
    }

    /**
     * Synchronous: the root list needs no IO, so there is no loading state.
     */
    protected fun showRootNodes() {
        setCurrentNode(root)
        currentViewMode.value = ViewMode.DataSource
        filesState.value = ResourceState.success(getRootItems())
    }

    /**
     * The icon reflects login state when the list is built; an entry whose construction throws
     * FileSystemException is left out instead of failing the whole list.
     */
    protected fun getRootItems(): List<FileSystemNodeModel> {
        val items = ArrayList<FileSystemNodeModel>()
        for (entry in serviceEntries) {
            try {
                items.add(
                    FileSystemNodeModel(
                        root,
                        entry.title,
                        if (entry.service.isLoggedIn) entry.connectedIcon else entry.disconnectedIcon,
                        entry.service
                    )
                )
            } catch (e: FileSystemException) {
                e.printStackTrace()
            }
        }
        return items
    }

    private fun setCurrentNode(node: FileSystemNodeModel) {
        loadJob?.cancel()
        currentSelected.value = node
    }

    /**
     * Clearing first makes the new selection hold exactly this node.
     */
    private fun selectNodeForEdit(node: FileSystemNodeModel?) {
        if (readOnly.value!!) {
            return
        }
        clearSelection()
        if (node != null) {
            toggleNodeSelection(node)
        }
    }

    private fun toggleNodeSelection(node: FileSystemNodeModel) {
        node.isChecked = !node.isChecked
        // Only the items' isChecked flags changed, so the same list is handed back to filesState.
        filesState.value = filesState.value
        // Any toggle, even one that unchecks the last item, keeps the view in Editable until
        // returnToNavigation runs.
        currentViewMode.value = ViewMode.Editable
    }

    private fun returnToNavigation() {
        currentViewMode.value = ViewMode.Navigation
        clearSelection()
        filesState.value = filesState.value
    }

    /**
     * Loading is published on the main thread, children are read and filtered on IO, and the
     * result is published back on the main thread.
     */
    private fun startFolderStreaming(model: FileSystemNodeModel) {
        loadJob = viewModelScope.launch {
            filesState.value = ResourceState.loading(null)
            try {
                val nodeModelList = withContext(Dispatchers.IO) {
                    val nodeList = model.node!!.children
                    filterNodes(model, nodeList)
                }
                filesState.value = ResourceState.success(nodeModelList)
            } catch (e: FileSystemException) {
                filesState.value = ResourceState.error(e.message ?: appContext.getString(R.string.error), null)
            } catch (e: CancellationException) {
                // Loading was superseded by another navigation; nothing to report
            } catch (e: Exception) {
                filesState.value = ResourceState.error(e.message ?: appContext.getString(R.string.error), null)
            }
        }
    }

    /**
     * Same flow as folder streaming, but it lists the children of the service provider's root.
     */
    private fun startServiceNodeStreaming(model: FileSystemNodeModel) {
        loadJob = viewModelScope.launch {
            filesState.value = ResourceState.loading(null)
            try {
                val nodeModelList = withContext(Dispatchers.IO) {
                    val nodeList = model.nodeProvider!!.root.children
                    filterNodes(model, nodeList)
                }
                filesState.value = ResourceState.success(nodeModelList)
            } catch (e: FileSystemException) {
                filesState.value = ResourceState.error(e.message ?: appContext.getString(R.string.error), null)
            } catch (e: CancellationException) {
                // Loading was superseded by another navigation; nothing to report
            } catch (e: Exception) {
                filesState.value = ResourceState.error(e.message ?: appContext.getString(R.string.error), null)
            }
        }
    }

    /**
     * The folder name is fixed when this is called, as the prefix plus a 14-digit local time in
     * yyyyMMddHHmmss form. On success it reports that folder name instead of refreshing, because
     * the upload does not change the current view.
     */
    private fun uploadNodesToCloud(nodes: List<Node>) {
        val prefix = "FMS_results_"
        val timestamp = timestampNow()
        val folderName = prefix + timestamp
        disposable.add(
            Completable.fromAction {
                val folder = servicesContainer.getService("cloudapi").nodeProvider.root.createFolder(folderName)
                for (node in nodes) folder.copyHere(node, nameResolver)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { state.value = Pair(true, appContext.getString(R.string.progress)) }
                .doFinally { state.value = Pair(false, "") }
                .subscribe(
                    { message.value = appContext.getString(R.string.files_uploaded_to_the) + " " + folderName },
                    { message.value = it.message }
                )
        )
    }

    private fun copyNodes(folderNode: Node, nodes: List<Node>) {
        disposable.add(
            Completable.fromAction {
                // Nodes are copied one by one; a failure stops the remaining copies, and
                // nameResolver is passed to each copyHere call.
                for (node in nodes) folderNode.copyHere(node, nameResolver)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { state.value = Pair(true, appContext.getString(R.string.progress)) }
                .doFinally { state.value = Pair(false, "") }
                .subscribe(
                    { refresh() },
                    { message.value = it.message }
                )
        )
    }

    // Folders first, then names ordered with digit runs compared as numbers
    private fun compareNodes(a: Node, b: Node): Int {
        try {
            val aIsFolder = a.isFolder
            val bIsFolder = b.isFolder

            // If the folder flags differ and a is not a folder, a is a file facing a folder, so it
            // sorts after.
            if (aIsFolder != bIsFolder) return if (!a.isFolder) 1 else -1

            val aName = a.name.name
            val bName = b.name.name

            // A null name sorts before any non-null name, and two null names compare as equal.
            if (aName == null || bName == null) {
                if (aName == null) return if (bName != null) -1 else 0
                return 1
            }

            // For "file10" and "file9" the parts are "file","10" and "file","9"; the text parts
            // tie and 10 > 9 numerically, so file9 comes first.
            val aParts = numberSplitPattern.split(aName)
            val bParts = numberSplitPattern.split(bName)

            for (i in 0 until Math.min(aParts.size, bParts.size)) {
                val aDigit = aParts[i][0]
                val bDigit = bParts[i][0]
                var compResult: Int
                // ':' is the character right after '9', so this checks for an ASCII digit; parts
                // that start with a digit are all digits because of the split. BigInteger keeps
                // long digit runs from overflowing.
                if (aDigit >= '0' && aDigit < ':' && bDigit >= '0' && bDigit < ':') {
                    val aPartInt = BigInteger(aParts[i])
                    val bPartInt = BigInteger(bParts[i])
                    compResult = aPartInt.compareTo(bPartInt)
                } else {
                    compResult = 0
                }

                // Equal numbers still differ as text, so "007" sorts before "7" because '0' < '7'.
                if (compResult == 0) {
                    compResult = aParts[i].compareTo(bParts[i])
                }

                if (compResult != 0)
                    return compResult
            }

            // When all shared parts are equal, the name with fewer parts comes first, so "a" sorts
            // before "a1".
            return aParts.size - bParts.size
        } catch (e: Exception) {
            return 0
        }
    }

    private fun filterNodes(model: FileSystemNodeModel, nodes: List<Node>): List<FileSystemNodeModel> {
        // Sorts the given list in place before filtering, so the caller's list is reordered too.
        Collections.sort(nodes, nodeComparator)
        val filtered = ArrayList<FileSystemNodeModel>()
        for (node in nodes) {
            // Folders are always kept so the user can descend; only files are checked against
            // filesFilter.
            if (node.isFolder || filesFilter.accept(node.name)) {
                filtered += FileSystemNodeModel(model, node)
            }
        }
        return filtered
    }

    private fun timestampNow(): String = SimpleDateFormat(
        "yyyyMMddHHmmss",
        Locale.getDefault()
    ).format(Date())

    /**
     * Throws if the locator's namespace matches no service; inside a Completable that reaches the
     * error callback.
     */
    private fun findNodeByUrl(nodeUrl: String): Node {
        val locator = Locator.parse(nodeUrl)
        val scheme = locator.namespace
        val service = findServiceByScheme(scheme)
        return service!!.nodeProvider.findNode(locator)
    }

    /**
     * DataSource is the root service list, Navigation is browsing inside a service, and Editable
     * is selection mode.
     */
    enum class ViewMode {
        DataSource,
        Navigation,
        Editable
    }

    /**
     * Pairs a service with its title and two drawable ids, one shown when the service is logged in
     * and one when it is not; equality and hash cover all four fields.
     */
    class ServiceEntry(
        val service: AccountService,
        val title: String,
        val connectedIcon: Int,
        val disconnectedIcon: Int
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ServiceEntry) {
                return false
            }
            if (service != other.service) return false
            if (title != other.title) return false
            if (connectedIcon != other.connectedIcon) return false
            if (disconnectedIcon != other.disconnectedIcon) return false
            return true
        }

        override fun hashCode(): Int {
            var result = service.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + connectedIcon.hashCode()
            result = 31 * result + disconnectedIcon.hashCode()
            return result
        }

        override fun toString(): String {
            return "ServiceEntry(service=$service, title=$title, connectedIcon=$connectedIcon, disconnectedIcon=$disconnectedIcon)"
        }
    }

    /**
     * Applied only to files in a listing; folders bypass it.
     */
    interface NodeFilter {
        fun accept(name: Name): Boolean
    }
}
