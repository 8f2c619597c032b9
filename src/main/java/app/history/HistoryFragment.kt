/*
 * Shows the measurement history as a list, with a toolbar whose back arrow finishes the host
 * activity. onViewCreated builds a vertical RecyclerView backed by a HistoryListAdapter, then
 * observes the view model's nodeListState. On loading it clears the rows and shows the refresh
 * spinner, on error it shows the error text, and on success it submits the loaded nodes. A
 * swipe-to-refresh gesture or a tap on the error text both call loadHistoryAsync again. Tapping a
 * row opens that node's locator as a FileDocument through Navigator.
 */
package app.history

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.files.ViewIds
import base.BaseViewModelFragment
import com.selnovio.fiberscopeapp.R
import document.FileDocument
import app.viewmodel2.getViewModel
import navigation.Navigator
import resource.LoadState
import vfs.Node

/**
A fragment representing a list of Items.
 */
class HistoryFragment : BaseViewModelFragment<HistoryViewModel>() {
    /**
     * Resolved on first access rather than when the fragment is constructed.
     */
    override val viewModel: HistoryViewModel by lazy {
        this@HistoryFragment.getViewModel(HistoryViewModel::class, null, null)
    }

    /**
     * Relies on requireView, so it works only once onCreateView has returned a view, which is why
     * onViewCreated calls it first.
     */
    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.main_menu_aldarex)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.history)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            (activity as Activity).finish()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_aldarex_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()

        // Each row click wraps the clicked node's locator in a FileDocument and hands it to
        // Navigator with the host activity.
        val nodeListAdapter = HistoryListAdapter(object : HistoryListAdapter.OnNodeClickListener {
            override fun onNodeClick(node: Node) {
                Navigator.openAldarexDocument(activity!!, FileDocument(node.locator))
            }
        })

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(ViewIds.historyList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(ViewIds.historyList).clipToPadding = true
        requireView().findViewById<RecyclerView>(ViewIds.historyList).adapter = nodeListAdapter

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener {
            viewModel.loadHistoryAsync()
        }

        requireView().findViewById<TextView>(ViewIds.errorText).setOnClickListener {
            viewModel.loadHistoryAsync()
        }

        // Observing with viewLifecycleOwner limits updates to the life of the view, so the
        // requireView calls inside the observer find an existing view.
        viewModel.nodeListState.observe(viewLifecycleOwner) {
            when (it.loadState) {
                LoadState.LOADING -> {
                    // Emptying the rows at the start of a reload keeps stale entries from showing
                    // under the spinner.
                    nodeListAdapter.clear()
                    requireView().findViewById<TextView>(ViewIds.errorText).setVisibility(View.GONE)
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
                }

                // The rows are left as they are here; after a preceding LOADING state they are
                // already empty, so only the retry text is visible.
                LoadState.ERROR -> {
                    requireView().findViewById<TextView>(ViewIds.errorText).setVisibility(View.VISIBLE)
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                }

                LoadState.SUCCESS -> {
                    requireView().findViewById<TextView>(ViewIds.errorText).setVisibility(View.GONE)
                    // A success state is expected to carry data; HistoryViewModel always passes a
                    // list with success.
                    nodeListAdapter.submitList(it.data!!)
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                }

            }
        }
    }

    companion object {

    }
}
