/*
 * Builds the history list from locator strings kept in the measurement settings, resolving each
 * through the service registered for its namespace. loadHistoryAsync runs once from init and again
 * on each refresh. It posts loading, then success or error, to nodeListState, and does the lookups
 * on the IO dispatcher. Entries that fail to parse or resolve are dropped, and the pruned list is
 * written back to the settings on every load.
 */
package app.history

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.prefs.AppSettings
import base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locator.Locator
import resource.ResourceState
import vfs.Node
import vfs.ServiceRegistry

class HistoryViewModel(

    private val context: Context,
    private val settings: AppSettings,
    private val servicesContainer: ServiceRegistry
) : BaseViewModel() {
    val nodeListState = MutableLiveData<ResourceState<List<Node>>>()

    init {
        loadHistoryAsync()
    }

    /**
     * Any entry that throws or finds no node is pruned. For example, three stored entries with one
     * missing file give two nodes, and the stored history shrinks to two entries.
     */
    private fun loadNodeList(): List<Node> {
        val storageList = settings.measurementSettings.measHistory
        val nodeList = mutableListOf<Node>()
        val removeList = mutableListOf<String>()

        storageList.forEach { v ->
            try {
                val locator = Locator.parse(v)
                val storage = servicesContainer.getService(locator.namespace)
                val storageNode = storage.getNodeProvider().findNode(locator)
                if (storageNode != null) {
                    nodeList.add(storageNode)
                } else {
                    removeList.add(v)
                }
            } catch (e: Exception) {
                removeList.add(v)
            }
        }
        // The removals are deferred until after the loop, so storageList is not changed while it
        // is being iterated.
        removeList.forEach {
            storageList.remove(it)
        }
        settings.measurementSettings.measHistory = storageList
        // Reversed so that the last stored entry appears at the top of the list.
        nodeList.reverse()
        return nodeList
    }

    fun loadHistoryAsync() {
        // The state is set on Main, as LiveData.value requires, while the settings and node
        // lookups run on IO. Any exception from loadNodeList becomes an error state carrying its
        // message.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                nodeListState.value = ResourceState.loading(null)
                val nodeList = withContext(Dispatchers.IO) {
                    loadNodeList()
                }
                nodeListState.value = ResourceState.success(nodeList)
            } catch (e: Exception) {
                nodeListState.value = ResourceState.error(e.message, null)
            }
        }
    }
}
