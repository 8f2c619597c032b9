/*
 * A RecyclerView adapter that shows FileSystemNodeModel rows, styled by the view mode of the
 * FileSystemViewModel. DataSource mode hides the info text and the menu icon. Navigation mode
 * shows the info and a popup menu, whose icon is hidden when the model is read-only. Editable mode
 * hides both and highlights checked rows. A tap, a long press or a popup choice goes to the
 * NodeListener. setNodes and clearNodes replace the whole list and redraw every row.
 */
package app.filesystem

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.files.ViewIds
import com.selnovio.fiberscopeapp.R

class NodeListAdapter(private val mFileSystemViewModel : FileSystemViewModel, private val mNodeListener: NodeListener) : RecyclerView.Adapter<NodeListAdapter.NodeViewHolder>() {

  /**
   * setNodes copies items into this list, so later changes to the caller's list are not seen until
   * setNodes runs again.
   */
  private val nodeModelList = ArrayList<FileSystemNodeModel>()

  interface NodeListener {
    fun onNodeLongPressed(nodeModel: FileSystemNodeModel)
    // A null item means a plain tap on the row, and a non-null item is the entry picked in the
    // popup menu.
    fun onNodeMenuAction(nodeModel: FileSystemNodeModel, item: MenuItem?)
  }

  /**
   * This is the adapter's own list, not a copy, so it changes whenever setNodes or clearNodes run.
   */
  fun getNodeModels(): List<FileSystemNodeModel> = this.nodeModelList

  override fun onBindViewHolder(holder: NodeViewHolder, position: Int) {
    val nodeModel = nodeModelList[position]

    val iconImage = holder.itemView.findViewById<ImageView>(ViewIds.nodeIcon)
    iconImage.setImageResource(nodeModel.iconResId)

    val nodeName = holder.itemView.findViewById<TextView>(ViewIds.nodeName)
    nodeName.text = nodeModel.name

    // The background is reset on every bind because views are recycled. Without it, a recycled row
    // from a checked item would keep the accent color.
    holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context,R.color.windowBackground))

    // A null mode falls to the empty branch and leaves the visibility of info and menu as it was.
    when (mFileSystemViewModel.mode.value) {
      FileSystemViewModel.ViewMode.DataSource -> {
        holder.itemView.findViewById<TextView>(ViewIds.nodeInfo).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(ViewIds.nodeMenu).visibility = View.GONE
      }
      FileSystemViewModel.ViewMode.Navigation -> {
        holder.itemView.findViewById<TextView>(ViewIds.nodeInfo).visibility = View.VISIBLE
        // The !! throws if the read-only LiveData holds no value yet.
        val readOnly = mFileSystemViewModel.getReadOnly().value!!
        // INVISIBLE, unlike GONE, keeps the icon's space in the row.
        holder.itemView.findViewById<ImageView>(ViewIds.nodeMenu).visibility = if(readOnly) View.INVISIBLE else View.VISIBLE
        val nodeInfo = holder.itemView.findViewById<TextView>(ViewIds.nodeInfo)
        nodeInfo.text = nodeModel.info
        val nodeMenuIcon = holder.itemView.findViewById<ImageView>(ViewIds.nodeMenu)
        // The listener captures this row's model, and each rebind replaces it.
        nodeMenuIcon.setOnClickListener { v: View -> showNodeMenu(v, nodeModel) }
      }
      FileSystemViewModel.ViewMode.Editable -> {
        holder.itemView.findViewById<TextView>(ViewIds.nodeInfo).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(ViewIds.nodeMenu).visibility = View.GONE
        if(nodeModel.isChecked)
          holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.colorAccent))
      }
      else -> {}
    }

    // A tap is reported through onNodeMenuAction with a null item, not through a separate
    // callback.
    holder.itemView.setOnClickListener { mNodeListener.onNodeMenuAction(nodeModel,null) }
    holder.itemView.setOnLongClickListener {
      mNodeListener.onNodeLongPressed(nodeModel)
      // Returning true consumes the long press, so the regular click handler does not run after it.
      true
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
    // attachToRoot is false because the RecyclerView adds the view itself.
    val view = LayoutInflater.from(parent.context).inflate(R.layout.file_system_adapter_item, parent, false)
    return NodeViewHolder(view)
  }

  fun setNodes(newNodeModelList: List<FileSystemNodeModel>) {
    nodeModelList.clear()
    nodeModelList.addAll(newNodeModelList)
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int = nodeModelList.size

  inner class NodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  fun clearNodes() {
    nodeModelList.clear()
    notifyDataSetChanged()
  }

  private fun showNodeMenu(view: View, nodeModel : FileSystemNodeModel) {
    val popup = PopupMenu(view.context, view)
    val menuInflater = popup.menuInflater
    menuInflater.inflate(R.menu.filesystem_adapter_node, popup.menu)
    popup.show()
    val scheme = nodeModel.node?.locator?.namespace
    // Nodes in the "cloudapi" namespace lose the send-to-cloud and share entries.
    if("cloudapi" == scheme) {
      popup.menu.removeItem(R.id.send_to_cloud)
      popup.menu.removeItem(R.id.share)
    }
    popup.setOnMenuItemClickListener { item: MenuItem ->
      mNodeListener.onNodeMenuAction(nodeModel, item)
      // Returning false reports the click as not consumed by this listener.
      false
    }
  }

}
