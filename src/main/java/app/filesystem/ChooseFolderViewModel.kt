package app.filesystem

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.files.AllowedTypesFilter
import app.prefs.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locator.Locator
import resource.ResourceState
import vfs.Node
import vfs.ServiceRegistry

class ChooseFolderViewModel(
        context: Context,
        settings: AppSettings,
        servicesContainer: ServiceRegistry
) :
        FileSystemViewModel(
                context,
                settings,
                servicesContainer,
                AllowedTypesFilter.createDefault(),
                isReadOnly = true
        ) {

    override fun openFile(nodeModel: FileSystemNodeModel) {}

    // Wraps the node and its ancestors below the service root in models chained to the service model
    private fun buildNodeChain(
            serviceNodeModel: FileSystemNodeModel,
            node: Node?
    ): FileSystemNodeModel {
        // A null node, or a parentless one (the provider root), is stood for by the service model
        // itself, which ends the recursion.
        if (node == null || node.parent == null) return serviceNodeModel
        return FileSystemNodeModel(buildNodeChain(serviceNodeModel, node.parent), node)
    }

    private fun clearSelectionAndSelectLocal() {
        // The saved folder is cleared before falling back, so a URL that failed to open does not
        // stay stored.
        settings.measurementSettings.measPath = ""

        // Throws if no root item belongs to the local service.
        val localServiceNodeModel =
                getRootItems().firstOrNull { it.service?.name == "com-optixsoft-filesystem-local" }!!
        openServiceNode(localServiceNodeModel)
    }

    fun openNodeAsync(urlWithIds: String) {
        viewModelScope.launch {
            nodesResult.setValue(ResourceState.loading(null))
            try {
                // Parsing and lookup run on the IO dispatcher. Any failure, including the `!!`
                // checks, is caught below and falls back to the local service; a cancellation
                // (the view model cleared) is not a failure and ends the coroutine.
                val nodeModel =
                        withContext(Dispatchers.IO) {
                            val locator = Locator.parse(urlWithIds)
                            val serviceNode = getRootItems().firstOrNull { locator.namespace == it.service?.name }!!
                            val node = serviceNode.service!!.nodeProvider.findNode(locator)
                            buildNodeChain(serviceNode, node)
                        }
                openNode(nodeModel)
            } catch (e: Exception) {
                ensureActive()
                clearSelectionAndSelectLocal()
            }
        }
    }
}
