/*
 * Shows the path from the topmost ancestor down to the current node model as a row of clickable
 * breadcrumb items. setCurrentNode rebuilds the whole list from the parent chain. Each bound item
 * passes its model to the listener when it is tapped.
 */
package app.filesystem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.files.ViewIds
import com.selnovio.fiberscopeapp.R

class FileSystemToolbarAdapter(private val listener: (FileSystemNodeModel) -> Unit) :
        RecyclerView.Adapter<FileSystemToolbarAdapter.ViewHolder>() {

    /**
     * Walks the parent links upward, then reverses the list. For a chain root, A, B, calling it at
     * B gives [root, A, B], and null gives an empty list.
     */
    private fun buildPath(nodeModel: FileSystemNodeModel?): List<FileSystemNodeModel> {
        var node = nodeModel
        val nodes = mutableListOf<FileSystemNodeModel>()
        while (node != null) {
            nodes.add(node)
            node = node.parent
        }
        nodes.reverse()
        return nodes
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private val items = mutableListOf<FileSystemNodeModel>()

    fun setCurrentNode(nodeModel: FileSystemNodeModel) {
        val newItems = buildPath(nodeModel)
        items.clear()
        items.addAll(newItems)
        /**
         * A full refresh, because the new path can differ from the old one in both length and
         * content.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.file_system_toolbar_adapter_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.apply {
            val item = items[position]
            findViewById<TextView>(ViewIds.tv_node_name).text = item.name
            setOnClickListener { listener(item) }
        }
    }
}
