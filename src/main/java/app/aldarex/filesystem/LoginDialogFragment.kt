/*
 * Dialog that edits the stored login and password pair. It opens prefilled from AppSettings. Save
 * writes both fields back as one pair, then calls the target fragment's onActivityResult with
 * RESULT_OK so the settings screen refreshes its labels. Cancel only dismisses. Back and outside
 * taps are disabled, so one of the two buttons must close it.
 */
package app.aldarex.filesystem

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment

import app.files.ViewIds
import app.prefs.AppSettings
import com.selnovio.fiberscopeapp.R
import org.koin.android.ext.android.inject

class LoginDialogFragment : DialogFragment() {

  val settings: AppSettings by inject()

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val activity = requireActivity()
    // Inflated with no parent, because the AlertDialog becomes the view's container.
    val view = LayoutInflater.from(activity).inflate(R.layout.file_system_login_password_dialog, null)
    val credentials = settings.serverSettings.credentials
    view.findViewById<AppCompatEditText>(app.files.ViewIds.login_edit).setText(credentials.first)
    view.findViewById<AppCompatEditText>(app.files.ViewIds.password_edit).setText(credentials.second)

    return AlertDialog.Builder(activity).setTitle(R.string.file_system_dialog_login_password_title)
        .setView(view)
        .setPositiveButton(R.string.save) { dialog, which -> onSaveClicked(view, dialog, which) }
        .setNegativeButton(R.string.cancel) { dialog, which -> onCancelClicked(dialog, which) }
        .also { isCancelable = false }
        .create()
  }

  private fun onSaveClicked(view: View, dialog: DialogInterface, which: Int) {
    val login = view.findViewById<AppCompatEditText>(app.files.ViewIds.login_edit).text.toString()
    val password = view.findViewById<AppCompatEditText>(app.files.ViewIds.password_edit).text.toString()
    // Login goes in first and password in second, the order the settings fragment reads them.
    settings.serverSettings.credentials = Pair(login, password)
    // Needs the target set by setTargetFragment, and throws if none was set. The result is
    // delivered by a direct call with no Intent data.
    val target = targetFragment!!
    target.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
  }

  private fun onCancelClicked(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }

  companion object {
    /**
     * The class name serves as the fragment manager tag when the dialog is shown.
     */
    val TAG: String = LoginDialogFragment::class.java.name
  }
}
