package app.history

import android.content.Context
import androidx.lifecycle.d0_2
import androidx.lifecycle.s_2
import app.prefs.AppSettings
import base.BaseViewModel
import g6.m_2
import i9.y0_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import location.Locator
import state.ResourceState
import vfs.Node
import vfs.ServiceRegistry

class HistoryViewModel(

    private val context: Context,
    private val settings: AppSettings,
    private val servicesContainer: ServiceRegistry
) : BaseViewModel() {
    val nodeListState = s_2<ResourceState<List<Node>>>()

    /**
     * Loading starts as soon as the view model is built, so the first observer gets a state
     * without a manual refresh.
     */
    init {
        loadHistoryAsync()
    }

    /**
     * Stored entries that fail to parse, throw during lookup, or resolve to no node are dropped.
     * The pruned list is then saved back.
     */
    private fun loadNodeList(): List<Node> {
        val storageList = settings.measurementSettings.getHistoryList()
        val nodeList = mutableListOf<Node>()
        val removeList = mutableListOf<String>()

        storageList.forEach { v ->
            try {
                val locator = Locator.parse(v)
                val storage = servicesContainer.getService(locator.getServiceType())
                val storageNode = storage.getNodeProvider().getNode(locator)
                if (storageNode != null) {
                    nodeList.add(storageNode)
                } else {
                    removeList.add(v)
                }
            } catch (e: Exception) {
                removeList.add(v)
            }
        }
        // Removal waits until the forEach is finished, so storageList is not changed while it is
        // being walked.
        removeList.forEach {
            storageList.remove(it)
        }
        settings.measurementSettings.setHistoryList(storageList)
        m_2.F(nodeList)
        return nodeList
    }

    fun loadHistoryAsync() {
        d0_2.a(this).launch(y0_2.c()) {
            try {
                // Loading is published before any work starts, so the screen clears and shows the
                // spinner first.
                nodeListState.n(ResourceState.loading(null))
                // Exceptions thrown inside withContext reach the catch below.
                val nodeList = withContext(y0_2.b()) {
                    loadNodeList()
                }
                nodeListState.n(ResourceState.success(nodeList))
            } catch (e: Exception) {
                // The error message can be null if the exception had none.
                nodeListState.n(ResourceState.error(e.message, null))
            }
        }
    }
}
