/*
 * Shows one numbered cell per fiber result, with a pass, fail or error icon, and highlights the
 * selected cell. Selection lives in each item's selected flag. A tap clears every flag, sets the
 * tapped one and tells the listener. setItems also tells the listener about items that arrive
 * already flagged.
 */
package aldarex.document

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.files.ViewIds
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R

class DocumentResultAdapter(private val onListSelectedListener: OnListSelectedListener) : RecyclerView.Adapter<DocumentResultAdapter.ResultViewHolder>() {
    /**
     * Holds the same item objects as the list given to setItems, so selection flags changed here
     * are changed on those objects too.
     */
    private var items = mutableListOf<FiberResultItem>()

    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        val item = items[position]
        val resultIndexView = holder.itemView.findViewById<AppCompatTextView>(ViewIds.resultIndex)
        // Positions are shown starting at 1, so position 0 shows "1".
        resultIndexView.text = (position + 1).toString()

        fun onItemClick() {
            items.forEach {
                it.selected = false
            }
            item.selected = true
            // Redraws every cell so the cell selected before loses its highlight.
            notifyDataSetChanged()
            onListSelectedListener.onItemSelected(item)
        }

        resultIndexView.let {
            it.setCompoundDrawablesWithIntrinsicBounds(
                0,
                when (item.result) {
                    null -> {
                        R.drawable.ic_error_black_24dp
                    }
                    else -> {
                        if (item.result!!.getConclusion() === FiberResult.Conclusion.PASS) {
                            R.drawable.ic_pass_green_24dp
                        } else {
                            R.drawable.ic_fail_red_24dp
                        }
                    }
                },
                0,
                0
            )
            // Both branches set colours because a recycled view may still carry the other state.
            if (item.selected) {
                it.setTextColor(Color.WHITE)
                it.setBackgroundResource(R.color.colorPrimary)
            } else {
                it.setTextColor(Color.BLACK)
                it.setBackgroundResource(android.R.color.transparent)
            }
            it.setOnClickListener { onItemClick() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_aldarex_multi_result_item, parent, false)
        return ResultViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setItems(newItemList: List<FiberResultItem>) {
        items.clear()
        items.addAll(newItemList)
        notifyDataSetChanged()
        /**
         * The listener is called once for every flagged item, so a list with several flagged items
         * causes several calls.
         */
        items.forEach {
            if (it.selected) {
                onListSelectedListener.onItemSelected(it)
            }
        }
    }

    fun findSelectedItem(): FiberResultItem? {
        // Returns the first flagged item, or null when none is flagged or the list is empty.
        return items.firstOrNull { it.selected }
    }

    interface OnListSelectedListener {
        fun onItemSelected(item: FiberResultItem)
    }
}
