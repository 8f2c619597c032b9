/*
 * Keeps its own copy of the history nodes and binds each one into a row with a fixed icon, the
 * node's name and its formatted modification date. submitList replaces the whole copy and clear
 * empties it, and both rebind every visible row through notifyDataSetChanged. Row taps go to the
 * OnNodeClickListener supplied by the owner.
 */
package app.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.files.ViewIds
import com.selnovio.fiberscopeapp.R
import java.text.DateFormat
import vfs.Node

class HistoryListAdapter(

    private val mNodeListener: OnNodeClickListener
) : RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder>() {
    private val mNodeList = mutableListOf<Node>()

    /**
     * Copies the elements instead of keeping the caller's list, so the rows change only on the
     * next submitList or clear.
     */
    fun submitList(nodeList: List<Node>) {
        this.mNodeList.clear()
        this.mNodeList.addAll(nodeList)
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mNodeList.size

    fun clear() {
        mNodeList.clear()
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_aldarex_history, parent, false)
        return HistoryViewHolder(v)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val node = mNodeList[position]

        holder.itemView.findViewById<ImageView>(ViewIds.itemIcon).setImageResource(R.drawable.file_list_scope)
        holder.itemView.findViewById<TextView>(ViewIds.itemName).text = node.name.name
        // A missing date yields an empty string, so a recycled row never keeps the date of the
        // node it showed before. The text is formatted with the default locale's date-time style.
        holder.itemView.findViewById<TextView>(ViewIds.itemDate).text = if (node.modificationDate != null) {
            DateFormat.getDateTimeInstance().format(node.modificationDate!!)
        } else {
            ""
        }

        // Replaced on every bind, so the listener always refers to the node currently shown in
        // this holder.
        holder.itemView.setOnClickListener {
            mNodeListener.onNodeClick(node)
        }
    }

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnNodeClickListener {
        fun onNodeClick(node: Node)
    }
}
