/*
 * Binds a list of MultiResultItem to slot cells: setItems replaces the adapter's own copy and
 * redraws every cell, and each bind reads the slot's fiberResult to pick the mark.
 */
package app.aldarex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.files.ViewIds
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R

/**
 * One cell per slot of the MPO image group: the slot number (from 1) and a mark, pass for a PASS
 * conclusion and fail for any other, or no mark while the slot is empty.
 */
class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.SlotViewHolder>() {

    // A copy of the caller's list: the view model changes its list in place and hands the same
    // list in again.
    private val items = mutableListOf<MultiResultItem>()

    fun setItems(newItems: List<MultiResultItem>) {
        items.clear()
        items.addAll(newItems)
        // The whole list may differ from the last one, so every cell is rebound rather than a
        // single range.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_aldarex_measure_result_item, parent, false)
        return SlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        val result = items[position].fiberResult
        // Positions count from 0, so the first slot shows 1 and the fifth shows 5.
        holder.indexText.text = (position + 1).toString()

        if (result == null) {
            // Cells are recycled, so the mark must be cleared here or an empty slot would keep the
            // mark of the slot the cell last showed.
            holder.mark.setImageDrawable(null)
        } else {
            holder.mark.setImageResource(
                if (result.getConclusion() == FiberResult.Conclusion.PASS) R.drawable.ic_pass_green_24dp
                else R.drawable.ic_fail_red_24dp
            )
        }
    }

    override fun getItemCount(): Int = items.size

    class SlotViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws when the layout lacks the id, rather than leaving a null field.
         */
        val indexText: TextView = ViewCompat.requireViewById(view, ViewIds.resultIndex)
        val mark: ImageView = ViewCompat.requireViewById(view, ViewIds.itemIcon)
    }
}
