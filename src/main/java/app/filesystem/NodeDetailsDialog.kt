/*
 * Builds a folder-browsing dialog on top of a Koin-injected ChooseFolderViewModel. onCreateDialog
 * inflates the view, builds the list adapter, then observes the model's mode, node-list state and
 * messages. Mode changes switch between a data-source list and navigation inside a node. In the
 * data-source list, OK, refresh and add-folder are off. In navigation, the toolbar gets a back
 * arrow and a paste item, and refresh and add-folder are on. The list state drives the adapter,
 * the empty view and the refresh spinner. New folders are named in an AddNodeDialog, whose result
 * returns here through onActivityResult.
 */
package app.filesystem

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.files.ViewIds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selnovio.fiberscopeapp.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import resource.LoadState
import resource.ResourceState
import vfs.Node

/**
 * Folder picker. OK sends the current folder to the target fragment as EXTRA_FOLDER, plus the
 * ARG_NODE argument (the locator text of the node to send) as EXTRA_NODE when one was given.
 */
class NodeDetailsDialog : DialogFragment() {

    companion object {
        val tag: String get() = TAG
        val argNodeKey: String get() = ARG_NODE_KEY
        val argUrlKey: String get() = ARG_URL_KEY
        val extraNodeKey: String get() = EXTRA_NODE_KEY
        val extraFolderKey: String get() = EXTRA_FOLDER_KEY

        private val TAG = NodeDetailsDialog::class.java.name
        /**
         * Request code handed to AddNodeDialog through setTargetFragment and matched again in
         * onActivityResult.
         */
        private const val REQUEST_CREATE_FOLDER = 202

        private const val ARG_NODE_KEY = "ARG_NODE"
        private const val ARG_URL_KEY = "ARG_URL"
        private const val EXTRA_NODE_KEY = "EXTRA_NODE"
        private const val EXTRA_FOLDER_KEY = "EXTRA_FOLDER"

        /**
         * The node's locator string is only carried through to the OK result as EXTRA_NODE. It
         * does not decide which folder the dialog opens on.
         */
        fun newInstance(node: Node): NodeDetailsDialog = NodeDetailsDialog().also {
            it.arguments = Bundle().also { bundle -> bundle.putString(ARG_NODE_KEY, node.locator.toStringWithIds()) }
        }

        /**
         * A String is Serializable, so the URL is stored with putSerializable, then read back and
         * cast in onCreateDialog.
         */
        fun newInstance(url: String): NodeDetailsDialog = NodeDetailsDialog().also {
            it.arguments = Bundle().also { bundle -> bundle.putSerializable(ARG_URL_KEY, url) }
        }
    }

    /**
     * Resolved lazily by Koin on first access, with this fragment as the owner.
     */
    val viewModel: ChooseFolderViewModel by viewModel()

    /**
     * Set in onCreateDialog before anything reads it. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    private lateinit var fileSystemAdapter: NodeListAdapter

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Used for the data-source list. Replacing the menu with the empty menu also removes the paste
     * item left over from navigation mode.
     */
    private fun setupEmptyToolbar() {
        rootView.findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.main_menu_data_sources)
        rootView.findViewById<Toolbar>(ViewIds.toolbar).navigationIcon = null
        rootView.findViewById<Toolbar>(ViewIds.toolbar).run {
            menu.clear()
            inflateMenu(R.menu.empty)
        }

        rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
        rootView.findViewById<FloatingActionButton>(ViewIds.addFolderButton).hide() // hide add folder button
    }

    private fun setupNavigationToolbar() {
        // The !! throws if the current node is null.
        val node = viewModel.currentNode.value!!
        rootView.findViewById<Toolbar>(ViewIds.toolbar).apply {
            title = node.name
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener(::onNavigationClicked)
            menu.clear()
            inflateMenu(R.menu.file_system_navigation_mode)
            // The paste item is shown only when the selected items hold a list, and its title is
            // the count: 3 selected nodes gives "3". A null value leaves the item as the menu
            // resource defines it.
            viewModel.getSelectedItems().value?.let {
                menu.findItem(R.id.paste).run {
                    isVisible = true
                    title = it.size.toString()
                }
            }
            setOnMenuItemClickListener(::onMenuItemClicked)
        }

        rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = true
        rootView.findViewById<FloatingActionButton>(ViewIds.addFolderButton).show() // show add new folder button
    }

    /**
     * Returns false in every case, so the click is never reported as consumed.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean {
        if (item.itemId == R.id.paste) {
            viewModel.pasteSelectedNodes()
        }
        return false
    }

    private fun onNavigationClicked(view: View) {
        navigateUp()
    }

    private fun setupRecyclerView() {
        // A long press goes to handleNodeAction. A menu action with a null item counts as a plain
        // click and opens the node. Non-null menu items are ignored here.
        fileSystemAdapter = NodeListAdapter(viewModel, object : NodeListAdapter.NodeListener {

            override fun onNodeLongPressed(fileSystemNodeModel: FileSystemNodeModel) {
                viewModel.handleNodeAction(fileSystemNodeModel)
            }

            override fun onNodeMenuAction(fileSystemNodeModel: FileSystemNodeModel, item: MenuItem?){
                if (item == null) { //hasn't menu - just item click
                    viewModel.onNodeClicked(fileSystemNodeModel)
                }
            }
        })

        val layoutManager = LinearLayoutManager(activity)
        rootView.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(ViewIds.recyclerView).clipToPadding = true

        rootView.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = fileSystemAdapter
        rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
            onRefreshRequested()
        }
        rootView.findViewById<TextView>(ViewIds.emptyView).setOnClickListener { onEmptyViewClicked(it) }
    }

    /**
     * Reopening the current node reloads its children, and nothing happens when there is no
     * current node.
     */
    private fun onRefreshRequested() {
        val node = viewModel.currentNode.value ?: return
        viewModel.openNode(node)
    }

    private fun onEmptyViewClicked(view: View) {
        val node = viewModel.currentNode.value ?: return
        viewModel.openNode(node)
    }

    private fun openCreateFolderDialog() {
        AddNodeDialog.newInstance().apply {
            // The target fragment lets AddNodeDialog return the folder name to onActivityResult
            // under REQUEST_CREATE_FOLDER.
            setTargetFragment(this@NodeDetailsDialog, REQUEST_CREATE_FOLDER)
            // requireFragmentManager throws if this dialog is not attached.
            show(this@NodeDetailsDialog.requireFragmentManager(), AddNodeDialog.tag)
        }
    }

    /**
     * Returns whatever the model's returnUp returns, and the back-arrow handler ignores that
     * result.
     */
    private fun navigateUp(): Boolean = viewModel.returnUp()

    /**
     * A null mode falls into the else branch, which sets up the navigation toolbar and so needs a
     * current node.
     */
    private fun onSwitchModeChanged(mode: FileSystemViewModel.ViewMode?) {
        if (mode == FileSystemViewModel.ViewMode.DataSource) {
            // disable OK button
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            setupEmptyToolbar()
        } else {
            // enable OK button
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            setupNavigationToolbar()
        }
    }

    /**
     * LOADING empties the list first, so an ERROR that follows leaves it empty and shows only the
     * empty view as a retry target. SUCCESS requires non-null data because of the !!.
     */
    private fun onListStateChanged(resourceState: ResourceState<List<FileSystemNodeModel>>) {
        when (resourceState.loadState) {
            LoadState.LOADING -> {
                fileSystemAdapter.clearNodes()
                rootView.findViewById<TextView>(ViewIds.emptyView).visibility = View.GONE
                rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
            }
            LoadState.SUCCESS -> {
                fileSystemAdapter.setNodes(resourceState.data!!)
                rootView.findViewById<TextView>(ViewIds.emptyView).visibility = View.GONE
                rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
            LoadState.ERROR -> {
                rootView.findViewById<TextView>(ViewIds.emptyView).visibility = View.VISIBLE
                rootView.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
            }
        }
    }

    /**
     * Null messages are skipped, and any other message shows as a short toast.
     */
    private fun onErrorMessage(message: String?) = message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }

    private fun onCreateFolderClicked(view: View) = openCreateFolderDialog()

    private fun onRetryClicked(view: View) = viewModel.refresh()

    /**
     * Does nothing when there is no current node.
     */
    private fun onFolderChosen(dialog: DialogInterface, which: Int) {
        viewModel.currentNode.value?.let { currentModel: FileSystemNodeModel ->
            val resultIntent = Intent()
            arguments?.getString(ARG_NODE_KEY)?.let {
                resultIntent.putExtra(EXTRA_NODE_KEY, it)
            }
            // A data-source entry may have no node. In that case its service's root node is sent,
            // and the !! throws if the service is also null.
            val node: Node = currentModel.node ?: currentModel.service!!.nodeProvider.root
            // This putExtra overload compiles only because Node is Serializable or Parcelable.
            resultIntent.putExtra(EXTRA_FOLDER_KEY, node)
            // With no target fragment set, the result is dropped.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Assigned first, because every setup method and observer below looks views up through
        // rootView.
        rootView = LayoutInflater.from(activity).inflate(R.layout.file_system_dialog_choose_folder, null)

        // Must run before the observers are registered, since onListStateChanged uses the adapter
        // this creates.
        setupRecyclerView()
        viewModel.mode.observe(this, ::onSwitchModeChanged)
        viewModel.nodesResult.observe(this, ::onListStateChanged)
        viewModel.message.observe(this, ::onErrorMessage)

        rootView.findViewById<FloatingActionButton>(ViewIds.addFolderButton).setOnClickListener(::onCreateFolderClicked)
        // This is set after setupRecyclerView, so it is the listener the empty view keeps: a tap
        // calls refresh() rather than reopening the current node.
        rootView.findViewById<TextView>(ViewIds.emptyView).setOnClickListener(::onRetryClicked)

        // A URL argument makes the model open that location asynchronously. Dialogs created from a
        // Node start wherever the model starts.
        arguments?.getSerializable(ARG_URL_KEY)?.let {
            viewModel.openNodeAsync(it as String)
        }

        val builder = AlertDialog.Builder(activity).apply {
            setTitle(R.string.dialog_choose_folder)
            setView(rootView)
            setPositiveButton(R.string.ok, ::onFolderChosen)
            setNegativeButton(R.string.cancel, ::dismissDialog)
        }
        // Back and outside touches do not close the dialog, so it ends only through OK or Cancel.
        isCancelable = false
        return builder.create()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A folder with the name entered in AddNodeDialog is created in the current node. The !!
        // throws if there is none.
        if (requestCode == REQUEST_CREATE_FOLDER && resultCode == Activity.RESULT_OK) {
            // A result intent without a folder name creates nothing.
            intent?.getStringExtra(AddNodeDialog.folderNameKey)?.let {
                val node = viewModel.currentNode.value!!
                viewModel.createFolder(node, it)
            }
        }
    }
}
