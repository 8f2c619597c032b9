/*
 * Shows the latest fiber analysis as an image with a pass or fail label and lets the user store it
 * in one slot of the MPO group, picked with a number picker. Both the slot count and the image
 * come from the shared AldarexMeasureViewModel, so configAndResults and fiberResult must already
 * hold values when the dialog is created. Adding, by the positive button or a freezeRequested
 * event, writes the result to the picked slot, posts an empty fragment result under
 * "aldarex_save_mpo_result_key", dismisses the dialog and clears isFrozen. Discarding only
 * dismisses and clears isFrozen.
 */
package app.aldarex

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.shawnlin.numberpicker.NumberPicker
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import app.files.ViewIds

class MpoResultDialogFragment : DialogFragment() {

    private lateinit var rootView: View

    val viewModel: AldarexMeasureViewModel by sharedViewModel()

    companion object {
        val TAG = MpoResultDialogFragment::class.java.name

        fun newInstance() = MpoResultDialogFragment()
    }

    /**
     * Returns the 1-based picker value of the first slot without a result, or 1 when every slot is
     * filled or the list is empty; for slots [filled, empty, empty] indexOfFirst gives 1, so the
     * picker starts at 2.
     */
    private fun computeDefaultPosition(multiResults: List<MultiResultItem>): Int {
        // Find the first null entry in multiResults
        val firstNullIdx = multiResults.indexOfFirst { it.fiberResult == null }
        val slotIndex = if (firstNullIdx >= 0) firstNullIdx else 0
        // 1-based position for the picker
        return slotIndex + 1
    }

    private fun bindResultViews(view: View, savedInstanceState: Bundle?) {
        val (fiberCount, multiResults) = viewModel.configAndResults.value!!
        // -1 means there is no saved state; a restored value is the picker's 1-based value written
        // in onSaveInstanceState, so it is used as is.
        val savedPosition = savedInstanceState?.getInt("stateNumberIndex") ?: -1

        val position = if (savedPosition == -1) {
            computeDefaultPosition(multiResults)
        } else {
            savedPosition
        }

        // The picker counts slots from 1 to fiberCount.count; callers subtract 1 to get the list
        // index.
        view.findViewById<NumberPicker>(ViewIds.groupNumberPicker).apply {
            minValue = 1
            maxValue = fiberCount.count
            value = position
        }

        val fiberResult: FiberResult = viewModel.fiberResult.value!!

        view.findViewById<ImageView>(ViewIds.resultImage).setImageBitmap(fiberResult.analysisBitmap)

        val color = if (fiberResult.isPass) {
            android.R.color.holo_green_dark
        } else {
            android.R.color.holo_red_dark
        }

        view.findViewById<TextView>(ViewIds.resultText).apply {
            setTextColor(ContextCompat.getColor(view.context, color))
            text = view.context
                .getString(if (fiberResult.isPass) R.string.pass else R.string.fail)
        }
    }

    private fun onAddClicked(di: DialogInterface, i: Int) {
        val fiberResult: FiberResult = viewModel.fiberResult.value!!
        // The picker value minus 1 is the 0-based slot index, so picker value 2 replaces the entry
        // at index 1.
        viewModel.updateResultAt(
            fiberResult,
            rootView.findViewById<NumberPicker>(ViewIds.groupNumberPicker).value - 1
        )
        setFragmentResult(
            "aldarex_save_mpo_result_key",
            bundleOf()
        )
        di.dismiss()
        viewModel.isFrozen = false
    }

    private fun onDiscardClicked(di: DialogInterface, i: Int) {
        di.dismiss()
        viewModel.isFrozen = false
    }


    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(
            "stateNumberIndex",
            rootView.findViewById<NumberPicker>(ViewIds.groupNumberPicker).value
        )
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        // rootView must be set here, before bindResultViews, because onAddClicked, the freeze
        // observer and onSaveInstanceState also read the picker from it.
        rootView = inflater.inflate(R.layout.dialog_aldarex_save_mpo_result, null)
        bindResultViews(rootView, savedInstanceState)

        // A freeze request acts like a press of the add button; it has no DialogInterface, so it
        // dismisses through the fragment's dialog instead.
        viewModel.freezeRequested.observe(this@MpoResultDialogFragment) {
            // Adds the current result to the group, like the add button
            val fiberResult: FiberResult = viewModel.fiberResult.value!!
            viewModel.updateResultAt(
                fiberResult,
                rootView.findViewById<NumberPicker>(ViewIds.groupNumberPicker).value - 1
            )
            setFragmentResult(
                "aldarex_save_mpo_result_key",
                bundleOf()
            )
            dialog?.dismiss()
            viewModel.isFrozen = false
        }

        val builder = AlertDialog.Builder(requireActivity())

        builder.setTitle(getString(R.string.add_image_to_mpo_group))
        builder.setView(rootView)
        builder.setPositiveButton(getString(R.string.add_to_group)) { di, i -> onAddClicked(di, i) }
        builder.setNegativeButton(getString(R.string.discard)) { di, i -> onDiscardClicked(di, i) }
        // Back and outside taps cannot close the dialog, so isFrozen = false only runs through a
        // button or a freeze request.
        isCancelable = false

        return builder.create()
    }
}
