/*
 * Shows the browsable file tree held in a FileSystemViewModel that is shared with the activity,
 * and turns user actions into view-model calls. onViewCreated subscribes to four LiveData streams:
 * mode, current node, node list state and opened documents. Each subscription redraws the toolbar,
 * breadcrumb row, list or spinner, or opens a viewer. Create, rename, delete, copy-details and
 * root-folder actions show dialogs targeted at this fragment with a request code, and
 * onActivityResult sends each confirmed result back to the view model. Sharing walks document
 * trees into content URIs and hands them to a system chooser.
 */
package app.filesystem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.files.Dismissible
import app.files.ReportFileTypes
import app.files.ViewIds.FILE_SYSTEM_ADD_BUTTON_ID
import app.files.ViewIds.FILE_SYSTEM_ERROR_LABEL_ID
import app.files.ViewIds.FILE_SYSTEM_NAV_RECYCLER_ID
import app.files.ViewIds.FILE_SYSTEM_RECYCLER_ID
import app.files.ViewIds.FILE_SYSTEM_REFRESH_ID
import app.files.ViewIds.FILE_SYSTEM_TOOLBAR_ID
import app.viewmodel2.getSharedViewModel
import base.BaseViewModelFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import document.Document
import navigation.Navigator
import resource.LoadState
import resource.ResourceState
import vfs.Node

class FileBrowserFragment :  BaseViewModelFragment<FileSystemViewModel>(), Dismissible {
    private lateinit var pathAdapter: FileSystemToolbarAdapter
    private lateinit var fileAdapter: NodeListAdapter
    companion object {
        fun newInstance(): Fragment {
            return FileBrowserFragment()
        }
        /**
         * Request codes pair each dialog or screen started from here with its branch in
         * onActivityResult, so each must stay distinct from the others.
         */
        private val REQUEST_CREATE_FOLDER = 102
        private val REQUEST_RENAME = 103
        private val REQUEST_DELETE = 104
        private val REQUEST_OPEN_NODE = 105
        private val REQUEST_DOCUMENT = 106
        private val REQUEST_PICK_FOLDER = 107
    }

    // Shared with the hosting activity
    override val viewModel: FileSystemViewModel by lazy {
        // The activity is used as the store owner, so every fragment in that activity gets the
        // same instance and its state outlives this fragment's view; being lazy, the first access
        // must come after the fragment is attached.
        getSharedViewModel(FileSystemViewModel::class, null, { activity as ViewModelStoreOwner }, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.file_system_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Both adapters are built before the observers are registered, because LiveData redelivers its
     * current value on observe and the callbacks use pathAdapter and fileAdapter right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupPathAdapter()
        setupFileAdapter()
        viewModel.mode.observe(viewLifecycleOwner, ::onModeChanged)
        viewModel.currentNode.observe(viewLifecycleOwner, ::onPathChanged)
        viewModel.nodesResult.observe(viewLifecycleOwner, ::onFileListStateChanged)
        viewModel.documents.observe(viewLifecycleOwner, ::onDocumentEvent)
        view.findViewById<FloatingActionButton>(FILE_SYSTEM_ADD_BUTTON_ID).setOnClickListener(::onAddClick)
        view.findViewById<TextView>(FILE_SYSTEM_ERROR_LABEL_ID).setOnClickListener(::onRetryClick)
        view.findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).setOnRefreshListener(::onRefresh)
    }

    /**
     * Dismissible hook: the answer comes from viewModel.returnUp(), and the toolbar back and
     * edit-mode navigation handlers call it too.
     */
    override fun isDismissed(): Boolean {
       return viewModel.returnUp()
    }

    /**
     * Results come from dialogs shown with setTargetFragment and from the document screen; for
     * every dialog branch, nothing happens unless the result is RESULT_OK with a non-null Intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_OPEN_NODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The node details result must carry both the node string and a serialized Node,
                // or the non-null assertion and cast throw.
                val nodeUrl = data.getStringExtra(NodeDetailsDialog.extraNodeKey)!!
                val folderNode = data.getSerializableExtra(NodeDetailsDialog.extraFolderKey) as Node
                viewModel.copyNode(nodeUrl, folderNode)
            }
        } else if (requestCode == REQUEST_CREATE_FOLDER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val newNodeName = data.getStringExtra(AddNodeDialog.folderNameKey)
                if (newNodeName != null){
                    // The new folder goes under the folder now shown, so currentNode must already
                    // hold a value when the dialog returns.
                    val currentFolder = viewModel.currentNode.value
                    viewModel.createFolder(currentFolder!!, newNodeName)
                }
            }
        }  else if (requestCode == REQUEST_RENAME) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val nodeUrl = data.getStringExtra(RenameNodeDialogFragment.extraNodeUrlKey)
                val newName = data.getStringExtra(RenameNodeDialogFragment.extraNodeNewNameKey)
                if (nodeUrl != null && newName != null){
                    viewModel.renameNode(nodeUrl, newName)
                }
            }
        } else if (requestCode == REQUEST_DELETE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The delete dialog returns a string array of locator URLs, built by deleteNode or
                // deleteNodes, and all are deleted in one call.
                val nodeUrls = data.getStringArrayExtra(DeleteFileDialogFragment.getExtraUrlArrayKey())
                if (nodeUrls != null){
                   viewModel.deleteNodes(nodeUrls)
                }
            }
        } else if (requestCode == REQUEST_DOCUMENT){
            if (resultCode == Activity.RESULT_OK){
               // The document screen is started with REQUEST_DOCUMENT in onDocumentEvent; the list
               // is reloaded only when it reports RESULT_OK.
               viewModel.refresh()
            }
        } else if (requestCode == REQUEST_PICK_FOLDER) {
            if (resultCode == Activity.RESULT_OK){
                // After the root-folder dialog is confirmed, the system tree picker opens with
                // this URI as its initial location, and its result goes to onFolderPicked.
                folderPicker.launch("content://com.android.externalstorage.documents/tree/primary%3ADocuments/document/primary%3ADocuments".toUri())
            }
        }
    }

    /**
     * Registered in a property initializer so the launcher exists before the fragment starts, as
     * the Activity Result API requires.
     */
    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()){ uri ->
        onFolderPicked(uri)
    }

    /**
     * Each selected node's path is expanded into file URIs, so a folder shares every file beneath
     * it; the intent type depends on how many URIs were found.
     */
    fun shareNodes(nodeModels: List<FileSystemNodeModel>) {

        val filesToShare = ArrayList<Uri>()
        for (nodeModel: FileSystemNodeModel in nodeModels){
            // Each model must carry a node, or the non-null assertion throws.
            val node = nodeModel.node!!
            val nodeUri = node.path.toUri()
            filesToShare.addAll(collectUris(requireContext(), null, nodeUri))
        }

        // Create a share intent
        val shareIntent =  when {
            // One URI uses ACTION_SEND with a single stream, more than one uses
            // ACTION_SEND_MULTIPLE with a list, and zero URIs return before any chooser opens.
            filesToShare.size == 1 -> {
                Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_STREAM, filesToShare[0])
                }
            }
            filesToShare.size > 1->{
                Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToShare)
                }
            }
            else-> return
        }
        // A generic binary type is used so any receiver can accept mixed file kinds.
        shareIntent.type = "application/octet-stream"
        // Lets the receiving app read the content URIs without holding its own grant on the
        // document tree.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT)
        // Start the share intent
      activity?.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_files_to)))
    }

    // Collects the uris of all files under the given uri, descending into directories
    fun collectUris(context: Context, uriList: MutableList<Uri>?,  uri: Uri):List<Uri>{
        // A single list is passed down the recursion, so all levels fill the same accumulator;
        // top-level callers pass null to start a fresh one.
        val accumulator: MutableList<Uri> = uriList ?: ArrayList<Uri>()
        // A URI that DocumentFile cannot resolve yields null and adds nothing.
        val directory = DocumentFile.fromTreeUri(context, uri)
        directory?.run {
            // A file adds its own URI and ends this branch; a directory adds nothing itself and
            // contributes only what is under it, so a folder holding a.txt and sub/b.txt yields
            // two URIs.
            if(!directory.isDirectory) {
                accumulator.add(directory.uri)

                return accumulator
            }
            val files = directory.listFiles()
            files.forEach {
                collectUris(context,accumulator, it.uri)
            }
        }
        return accumulator
    }

    private fun setupPathAdapter() {
        // Tapping a breadcrumb opens that ancestor node through the view model.
        pathAdapter = FileSystemToolbarAdapter { nodeModel: FileSystemNodeModel ->
            viewModel.openNode(nodeModel)
        }
        val layoutManager = LinearLayoutManager(activity)
        // A horizontal list, so the path reads left to right from root to current folder.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        val recyclerView: RecyclerView = requireView().findViewById(FILE_SYSTEM_NAV_RECYCLER_ID)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.clipToPadding = true
        recyclerView.setAdapter(pathAdapter)
    }

    // Uses the picked folder if it is the Fiberizer folder, otherwise its Fiberizer subfolder (created if missing)
    private fun onFolderPicked(uri: Uri?) {
            if (uri == null) return
            // A URI that DocumentFile cannot resolve as a tree aborts silently.
            val  pickedFolder = DocumentFile.fromTreeUri(requireContext(), uri) ?: return
            val folder =
                if (pickedFolder.name == "Fiberizer") {
                    pickedFolder
                } else {
                    // An existing child with that name is reused, and one is created only if
                    // findFile returns nothing; a failed creation throws on the non-null
                    // assertion.
                    pickedFolder.findFile("Fiberizer") ?: pickedFolder.createDirectory("Fiberizer")!!
                }
            val flags =  Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // The grant is taken on the picked tree URI, not the subfolder, with read and write,
            // so access persists across app and device restarts.
            context?.applicationContext?.contentResolver?.takePersistableUriPermission(uri, flags)
            // The service is attached to the first model in the current list, so the list must not
            // be empty when the picker returns.
            viewModel.attachSelectedService(fileAdapter.getNodeModels()[0], folder)
    }
    /**
     * A null mode leaves the toolbar as it is.
     */
    private fun onModeChanged(mode: FileSystemViewModel.ViewMode?){
        when(mode){
            FileSystemViewModel.ViewMode.Editable ->{
                showEditMode()
            }
            FileSystemViewModel.ViewMode.Navigation ->{
                showNavigationMode()
            }
            FileSystemViewModel.ViewMode.DataSource ->{
                showDataSourceMode()
            }
            else -> {}
        }
    }

    private fun onPathChanged(nodeModel: FileSystemNodeModel){
        pathAdapter.setCurrentNode(nodeModel)
        val recyclerView: RecyclerView = requireView().findViewById(FILE_SYSTEM_NAV_RECYCLER_ID)
        // Scrolls the breadcrumb row to its last item, the current folder.
        recyclerView.smoothScrollToPosition(pathAdapter.itemCount - 1)
    }
    private fun onFileListStateChanged(state: ResourceState<List<FileSystemNodeModel>>) {
        when(state.loadState){
            // The list is emptied while loading, so stale entries from the previous folder are not
            // shown.
            LoadState.LOADING->{
                fileAdapter.clearNodes()
                requireView().findViewById<TextView>(FILE_SYSTEM_ERROR_LABEL_ID).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).isRefreshing = true
            }
            // The list keeps whatever LOADING cleared it to; the error label becomes visible and
            // is also the retry button wired in onViewCreated.
            LoadState.ERROR->{
                requireView().findViewById<TextView>(FILE_SYSTEM_ERROR_LABEL_ID).visibility = View.VISIBLE
                requireView().findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).isRefreshing = false
            }
            LoadState.SUCCESS->{
                // SUCCESS must carry data, or the non-null assertion throws.
                fileAdapter.setNodes(state.data!!)
                requireView().findViewById<TextView>(FILE_SYSTEM_ERROR_LABEL_ID).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).isRefreshing = false
            }
            else->{}
        }
    }

    private fun onDocumentEvent(document: Document) {
        // The mime type picks the viewer: scope files open for a result so the list can refresh on
        // return, while report files open without one; other types are ignored.
        if (document.mimeType == ReportFileTypes.scopeFileType)
            activity?.apply {
                Navigator.openAldarexDocumentForResult(this, document, REQUEST_DOCUMENT)
            }
        if (document.mimeType == ReportFileTypes.reportFileType){
            activity?.apply {
                Navigator.openReportDocument(this, document)
            }
        }
    }

    private fun onAddClick(view: View){
       showAddNodeDialog()
     }
    private fun onRetryClick(view: View){
        viewModel.refresh()
    }
    private fun onRefresh(){
        viewModel.refresh()
    }

    private fun onNavigationClick(view: View){
        isDismissed()
    }
    private fun onDataSourceNavClick(view: View){
        (activity as MainActivity).openDrawer()
    }

    private fun showNavigationMode() {
        // Navigation mode needs a current node for the title; a null value throws.
        val node = viewModel.currentNode.value!!
        val toolbar: Toolbar = requireView().findViewById(FILE_SYSTEM_TOOLBAR_ID)
        toolbar.title = node.name
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.file_system_navigation_mode)
        val selectedNodes = viewModel.getSelectedItems().value
        if (selectedNodes != null) {
            // When items are held for copying, the paste entry is made visible and its title shows
            // how many are held.
            toolbar.menu.findItem(R.id.paste).setVisible(true).title = selectedNodes.size.toString()
        }
        toolbar.setOnMenuItemClickListener(::onNavigationMenuItemClick)
        requireView().findViewById<RecyclerView>(FILE_SYSTEM_NAV_RECYCLER_ID).visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).isEnabled = true
        requireView().findViewById<FloatingActionButton>(FILE_SYSTEM_ADD_BUTTON_ID).show()
    }

    private fun onNavigationMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.paste -> {
                viewModel.pasteSelectedNodes()
            }
        }
        // Always false, so the click is reported as not consumed even after paste runs.
        return false
    }

    /**
     * Data-source mode hides the breadcrumb row and add button and turns off pull-to-refresh; the
     * navigation icon opens the activity drawer instead of going up.
     */
    private fun showDataSourceMode() {
        val toolbar: Toolbar = requireView().findViewById(FILE_SYSTEM_TOOLBAR_ID)
        toolbar.setTitle(R.string.main_menu_data_sources)
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        toolbar.setNavigationOnClickListener(::onDataSourceNavClick)
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.file_system_datasource_mode)
        toolbar.setOnMenuItemClickListener(::onDataSourceMenuItemClick)
        requireView().findViewById<RecyclerView>(FILE_SYSTEM_NAV_RECYCLER_ID).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).isEnabled = false
        requireView().findViewById<FloatingActionButton>(FILE_SYSTEM_ADD_BUTTON_ID).hide()
    }

    private fun onDataSourceMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.setting -> {
                activity?.apply { Navigator.openFileSystemSetting(this) }
            }
        }
        return false
    }
    private fun showEditMode() {
        val toolbar: Toolbar = requireView().findViewById(FILE_SYSTEM_TOOLBAR_ID)
        // The title shows the selection count, such as the selected string followed by 3 when
        // three nodes are picked.
        toolbar.title = getString(R.string.selected) + ' ' + viewModel.getSelectedNodes().size
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(::onEditNavigationClick)
        toolbar.menu.clear()
        // With nothing selected, no action menu is inflated, so only the back icon remains.
        if (!viewModel.getSelectedNodes().isEmpty()) {
            toolbar.inflateMenu(R.menu.file_system_edit_mode)
            val namespace = viewModel.getSelectedNodes()[0].node?.locator?.namespace
            // Only the first selected node's namespace is checked; for "cloudapi", the
            // cloud-upload and share entries are removed.
            if ("cloudapi"  == namespace){
                toolbar.menu.removeItem(R.id.send_to_cloud)
                toolbar.menu.removeItem(R.id.share)
            }
        } else {
            toolbar.menu.clear()
        }
        toolbar.setOnMenuItemClickListener(::onEditMenuItemClick)
        requireView().findViewById<RecyclerView>(FILE_SYSTEM_NAV_RECYCLER_ID).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(FILE_SYSTEM_REFRESH_ID).isEnabled = false
        requireView().findViewById<FloatingActionButton>(FILE_SYSTEM_ADD_BUTTON_ID).hide()
    }
    private fun onEditNavigationClick(view: View?){
        isDismissed()
    }
    private fun onEditMenuItemClick(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.copy -> {
                // The selection is copied into the held items before clearSelection is called,
                // then the adapter redraws and isDismissed is called, as the edit-mode back icon
                // does.
                viewModel.setSelectedItems(viewModel.getSelectedNodes())
                viewModel.clearSelection()
                fileAdapter.notifyDataSetChanged()
                isDismissed()
                return false
            }
            R.id.send_to_cloud -> {
                // Same order as copy, but the held items are uploaded instead of kept for pasting.
                viewModel.setSelectedItems(viewModel.getSelectedNodes())
                viewModel.clearSelection()
                viewModel.uploadSelectedNodes()
                isDismissed()
                return false
            }
            R.id.delete ->{
                // Opens a confirmation dialog; deletion happens only when it returns RESULT_OK to
                // onActivityResult.
                deleteNodes(viewModel.getSelectedNodes())
                return false
            }
            R.id.share ->{
                val selectedNodes = viewModel.getSelectedNodes()
                // Sharing with an empty selection does nothing and keeps edit mode.
                if (selectedNodes.isNotEmpty()) {
                    shareNodes(selectedNodes)
                    viewModel.clearSelection()
                    fileAdapter.notifyDataSetChanged()
                    isDismissed()
                    return false
                }
                return false
            }
            else -> {}
        }
        return false
    }

    private fun setupFileAdapter() {
        // The adapter receives the view model as well as this listener.
        fileAdapter = NodeListAdapter(viewModel, object : NodeListAdapter.NodeListener {
            override fun onNodeLongPressed(nodeModel: FileSystemNodeModel) {
                // A long press is passed to the view model to handle.
                viewModel.handleNodeAction(nodeModel)
            }
            override fun onNodeMenuAction(nodeModel: FileSystemNodeModel, item: MenuItem?) {
                // A null menu item means a plain tap on the row rather than a menu choice.
                if (item == null) {
                    val service = nodeModel.service
                    // Local storage needs a granted document tree before it can be opened
                    if (service != null && service.name == "com-optixsoft-filesystem-local") {
                        if (!viewModel.ensureDocumentAccess(service)) {
                            showStoragePermissionDialog()
                            return
                        }
                    }
                    viewModel.onNodeClicked(nodeModel)
                } else
                    when (item.itemId) {
                        R.id.send_to_cloud -> {
                            val node = nodeModel.node
                            if (node != null)
                                // The send-to-cloud entry opens the details dialog, whose result
                                // is handled under REQUEST_OPEN_NODE by copyNode.
                                showNodeDetails(node)
                        }
                        R.id.delete -> deleteNode(nodeModel)
                        R.id.rename -> renameNode(nodeModel)
                        R.id.copy -> {
                            // Holds this one node for pasting and updates the paste entry's count
                            // right away, since the toolbar is not rebuilt here.
                            viewModel.setSelectedItem(nodeModel)
                            val copiedModels = viewModel.getSelectedItems().value
                            if (copiedModels != null) {
                                requireView().findViewById<Toolbar>(FILE_SYSTEM_TOOLBAR_ID).menu.findItem(R.id.paste).setVisible(true).setTitle(copiedModels.size.toString())
                            }
                        }
                        R.id.share ->{
                           shareNodes(arrayListOf(nodeModel))
                        }
                    }
            }
        })

        val layoutManager = LinearLayoutManager(activity)
        val recyclerView: RecyclerView = requireView().findViewById(FILE_SYSTEM_RECYCLER_ID)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.clipToPadding = true
        recyclerView.setAdapter(fileAdapter)
    }

    private fun showStoragePermissionDialog(){
        // The chooser's confirmation returns under REQUEST_PICK_FOLDER, which then launches the
        // system tree picker.
        val dialog = ChooseRootFolderDialogFragment()
        dialog.setTargetFragment(this, REQUEST_PICK_FOLDER)
        dialog.show(parentFragmentManager, ChooseRootFolderDialogFragment.getTag())
    }

    private fun showNodeDetails(node: Node) {
        val dialog = NodeDetailsDialog.newInstance(node)
        dialog.setTargetFragment(this, REQUEST_OPEN_NODE)
        dialog.show(parentFragmentManager, NodeDetailsDialog.tag)
    }

    private fun showAddNodeDialog(){
        val dialog = AddNodeDialog.newInstance()
        dialog.setTargetFragment(this, REQUEST_CREATE_FOLDER)
        dialog.show(parentFragmentManager, AddNodeDialog.tag)
    }

    fun deleteNode(nodeModel: FileSystemNodeModel){
        // The locator string with ids identifies the node; the rename and delete paths use the
        // same form and pass it back to the view model in onActivityResult.
        val url = nodeModel.node!!.locator.toStringWithIds()
        val dialog =   DeleteFileDialogFragment.newInstance(url)
        dialog.setTargetFragment(this, REQUEST_DELETE)
        dialog.show(parentFragmentManager, DeleteFileDialogFragment.getTag())
    }


    /**
     * Builds one array of locator URLs so a single dialog confirms deleting the whole selection;
     * every model must carry a node.
     */
    fun deleteNodes(nodeModelList: List<FileSystemNodeModel>){
        val urls = ArrayList<String>()
        for (nodeModel in nodeModelList){
            urls.add(nodeModel.node!!.locator.toStringWithIds())
        }
        val dialog =
            DeleteFileDialogFragment.newInstanceForUrls(urls.toTypedArray())
        dialog.setTargetFragment(this, REQUEST_DELETE)
        dialog.show(parentFragmentManager, DeleteFileDialogFragment.getTag())
    }


    /**
     * The dialog returns the same URL with the new name under REQUEST_RENAME, and the rename
     * happens only when both values come back.
     */
    fun renameNode(nodeModel: FileSystemNodeModel){
        val url = nodeModel.node!!.locator.toStringWithIds()
        val dialog =  RenameNodeDialogFragment.newInstance(url)
        dialog.setTargetFragment(this, REQUEST_RENAME)
        dialog.show(parentFragmentManager, RenameNodeDialogFragment.TAG)
    }
}
