/*
 * Shows a dialog that can't be cancelled and carries only a message. Its OK button reports
 * RESULT_OK with no data to the target fragment through onActivityResult, using the stored target
 * request code.
 */
package app.filesystem

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selnovio.fiberscopeapp.R

class ChooseRootFolderDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(R.string.choose_root_folder_message)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
        }

        // Without this, Back or a tap outside could close the dialog, and the target would never
        // get a result.
        isCancelable = false

        return builder.create()
    }

    companion object {
        private val TAG = ChooseRootFolderDialogFragment::class.java.name

        fun getTag(): String {
            return TAG
        }
    }
}
