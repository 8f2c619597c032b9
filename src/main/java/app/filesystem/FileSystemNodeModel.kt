/*
 * Holds one entry of a browsable tree, linked to its parent model. An entry is either a service
 * root, which holds an account service, or a plain node, which holds a vfs Node. The init block
 * requires exactly one of the two to be set. Name, info text and icon are fixed at construction.
 * The node-based constructor builds the info from the modification date, or an empty string if
 * there is none, and picks the icon from the folder flag and mime type.
 */
package app.filesystem

import app.files.ReportFileTypes
import com.selnovio.fiberscopeapp.R
import util.Preconditions
import vfs.AccountService
import vfs.Node
import vfs.NodeProvider
import java.text.DateFormat

class FileSystemNodeModel private constructor(
        val parent: FileSystemNodeModel?,
        val name: String,
        val info: String?,
        val iconResId: Int,
        node: Node?,
        val service: AccountService?
) {
    constructor(
            parent: FileSystemNodeModel,
            node: Node
    ) : this(
            parent,
            node.name.name,
            node.modificationDate?.let { DateFormat.getDateTimeInstance().format(it) } ?: "",
            node.iconFor(),
            node,
            service = null
    ) {
        Preconditions.checkNotNull(node, "node")
    }

    constructor(
            parent: FileSystemNodeModel?,
            name: String,
            iconResId: Int,
            service: AccountService
    ) : this(
            parent,
            name,
            info = null,
            iconResId,
            node = null,
            service
    ) {
        Preconditions.checkNotNull(service, "service")
    }

    constructor(
            parent: FileSystemNodeModel?,
            name: String,
            info: String,
            icon: Int,
            node: Node
    ) : this(parent, name, info, icon, node, service = null) {
        Preconditions.checkNotNull(node, "node")
    }

    var isChecked = false

    /**
     * For a service model this getter ignores the stored null and returns the provider's root
     * node, so callers can treat both kinds of entry alike.
     */
    var node: Node? = node
        get() = if (service != null) service.nodeProvider?.root else field

    /**
     * This checks the constructor argument, not the property, because the property's getter
     * returns a root node for service models.
     */
    init {
        require((node == null).xor(service == null)) {
            "one of node or service shouldn't be null, but not both of them"
        }
    }

    val nodeProvider: NodeProvider?
        get() {
            return service?.nodeProvider
        }

    companion object {
        private fun Node.iconFor() =
                when {
                    isFolder -> R.drawable.file_list_folder
                    name.mimeType == ReportFileTypes.scopeFileType -> R.drawable.file_list_scope
                    name.mimeType == ReportFileTypes.reportFileType -> R.drawable.file_list_report
                    else -> R.drawable.file_list_unknown
                }
    }
}
