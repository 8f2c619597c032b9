/*
 * Ties a view model's state and message streams to the view's lifecycle, so observers stop with
 * the view; the progress dialog is replaced on every state change.
 */
package base

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * A screen over one view model: shows a progress dialog while the view model reports work under
 * way, and each of its messages as a toast.
 */
abstract class BaseViewModelFragment<VM : BaseViewModel> : Fragment() {

    abstract val viewModel: VM

    private var progressDialog: ProgressDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner) { showProgress(it.first, it.second) }
        viewModel.message.observe(viewLifecycleOwner) { text ->
            if (!text.isNullOrEmpty()) Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroyView() {
        // Closing the dialog here keeps it from outliving the view it was shown over.
        showProgress(false, "")
        super.onDestroyView()
    }

    private fun showProgress(visible: Boolean, text: String) {
        // Any dialog on screen is dismissed first, so at most one is ever shown.
        progressDialog?.dismiss()
        progressDialog = if (visible) ProgressDialog.show(requireContext(), null, text, true) else null
    }
}
