/*
 * Shows a dialog with one text field that asks for a folder name. On OK, a name that passes
 * Strings.isValidFileName goes back to the target fragment's onActivityResult with RESULT_OK,
 * under the target request code and the folder-name extra key. The caller must set a target
 * fragment before showing the dialog, because confirming dereferences it with !!.
 */
package app.filesystem

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.selnovio.fiberscopeapp.R
import util.Strings

class AddNodeDialog : DialogFragment() {

    companion object {
        val tag: String get() = TAG
        /**
         * The intent extra key that a receiving fragment reads the entered name from.
         * NodeDetailsDialog reads it in its onActivityResult.
         */
        val folderNameKey: String get() = EXTRA_FOLDER_NAME_KEY
        private val TAG = AddNodeDialog::class.java.name

        private const val EXTRA_FOLDER_NAME_KEY = "EXTRA_FOLDER_NAME"

        fun newInstance() = AddNodeDialog()
    }

    private fun onCreateFolderConfirmed(text: AppCompatEditText, dialog: DialogInterface, which: Int) {
        val folderName = text.text.toString()
        // An invalid name sends no result, so the target never sees it.
        if (Strings.isValidFileName(folderName)) {
            val resultIntent = Intent().apply {
                putExtra(EXTRA_FOLDER_NAME_KEY, folderName)
            }
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
            dialog.dismiss()
        }
    }

    private fun onCreateFolderCancelled(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.file_system_dialog_create_folder, null)
        val folderNameEdit = rootView.findViewById<AppCompatEditText>(R.id.folderNameText)

        val builder = AlertDialog.Builder(activity).apply {
            setTitle(R.string.dialog_create_folder)
            setView(rootView)
            setPositiveButton(R.string.ok) { dialog, which ->
                onCreateFolderConfirmed(folderNameEdit, dialog, which)
            }
            setNegativeButton(R.string.cancel, ::onCreateFolderCancelled )
        }
        // The dialog cannot be closed with back or an outside touch, so only OK or Cancel end it.
        isCancelable = false
        return builder.create()
    }

}
