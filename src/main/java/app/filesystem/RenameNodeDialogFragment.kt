/*
 * A dialog that asks for a new name for the node given by a URL string. It prefills the field with
 * the name that Locator parses from that URL. OK sends the URL and the typed name to the target
 * fragment's onActivityResult with RESULT_OK. Cancel sends RESULT_CANCELED with no data.
 */
package app.filesystem

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.selnovio.fiberscopeapp.R
import locator.Locator

class RenameNodeDialogFragment : DialogFragment() {

  companion object {

    val TAG: String = RenameNodeDialogFragment::class.java.name

    /**
     * The URL and new-name keys name the extras of the result Intent that the target fragment
     * reads.
     */
    val extraNodeUrlKey = "EXTRA_NODE_URL"
    val extraNodeNewNameKey = "EXTRA_NODE_NEW_NAME"
    val argNodeUrlKey = "ARG_NODE_URL"

    fun newInstance(urlWithIds: String): RenameNodeDialogFragment {
      val fragment = RenameNodeDialogFragment()
      val args = Bundle()
      args.putSerializable(argNodeUrlKey, urlWithIds)
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val inflater = LayoutInflater.from(activity)
    val view = inflater.inflate(R.layout.file_system_dialog_rename, null)
    val nameText = view.findViewById<AppCompatEditText>(R.id.nameText)
    // The arguments exist only when the dialog is built through newInstance; otherwise the !!
    // throws.
    val nodeUrl = arguments!!.getString(argNodeUrlKey)
    val locator = Locator.parse(nodeUrl)
    val nodeOldName = locator.nodeName()
    nameText.setText(nodeOldName)
    val builder = AlertDialog.Builder(activity!!)
    builder.setTitle(R.string.dialog_file_system_rename)
    builder.setView(view)
    builder.setPositiveButton(R.string.ok){ _, _ ->
      val nodeNewName = nameText.text.toString()
      val data = Intent()
      data.putExtra(extraNodeUrlKey, nodeUrl)
      data.putExtra(extraNodeNewNameKey, nodeNewName)
      // A target fragment must be set before showing. The name goes back as typed, with no
      // trimming or empty check.
      targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
    }
    builder.setNegativeButton(R.string.cancel){ _, _ ->
      targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
    }
    // Back presses and outside taps do not dismiss the dialog, so the target always gets one of
    // the two results.
    isCancelable = false
    return builder.create()
  }

}
