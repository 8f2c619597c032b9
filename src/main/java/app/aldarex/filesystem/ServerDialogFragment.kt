/*
 * Dialog that edits the stored cloud server address. The field is prefilled from AppSettings. Save
 * stores the typed text, and the neutral button stores a fixed default address instead. Each then
 * calls the target fragment's onActivityResult directly: RESULT_OK for Save, RESULT_FIRST_USER for
 * Default. The settings fragment handles both codes the same way, rereading the server label.
 * Cancel only dismisses, and back or outside taps cannot close it.
 */
package app.aldarex.filesystem

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment

import app.files.ViewIds
import app.prefs.AppSettings
import com.selnovio.fiberscopeapp.R
import org.koin.android.ext.android.inject

class ServerDialogFragment : DialogFragment() {

  val settings: AppSettings by inject()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val activity = requireActivity()
    val view = LayoutInflater.from(activity).inflate(R.layout.file_system_edit_server_dialog, null)
    view.findViewById<AppCompatEditText>(app.files.ViewIds.server_edit).setText(settings.serverSettings.server)

    return AlertDialog.Builder(activity).setTitle(R.string.file_system_dialog_server_title)
        .setView(view)
        .setPositiveButton(R.string.save) { dialog, which -> onSaveClicked(view, dialog, which) }
        .setNegativeButton(R.string.cancel) { dialog, which -> onCancelClicked(dialog, which) }
        .setNeutralButton(R.string.default1) { dialog, which -> onDefaultClicked(dialog, which) }
        .also { isCancelable = false }
        .create()
  }

  private fun onSaveClicked(view: View, dialog: DialogInterface, which: Int) {
    // The text is stored exactly as typed; it is not checked or trimmed.
    val server = view.findViewById<AppCompatEditText>(app.files.ViewIds.server_edit).text.toString()
    settings.serverSettings.server = server
    // Throws if no target fragment was set. The result goes straight to the target with null data.
    val target = targetFragment!!
    target.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
  }

  private fun onCancelClicked(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }

  private fun onDefaultClicked(dialog: DialogInterface, which: Int) {
    // Overwrites whatever was typed, since the edit field is not read on this path.
    settings.serverSettings.server = "https://api.cloud.example/v1/"
    val target = targetFragment!!
    // RESULT_FIRST_USER marks a reset rather than a save. The settings fragment accepts both
    // codes.
    target.onActivityResult(targetRequestCode, Activity.RESULT_FIRST_USER, null)
  }

  companion object {
    /**
     * The class name serves as the tag passed to show.
     */
    val TAG: String = ServerDialogFragment::class.java.name
  }
}
