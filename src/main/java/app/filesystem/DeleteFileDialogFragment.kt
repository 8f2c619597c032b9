/*
 * Asks the user to confirm deleting one or more nodes, given as locator URL strings. Callers build
 * the fragment through newInstance or newInstanceForUrls, which put the URL array into the
 * arguments. onCreateDialog parses each URL and lists the node names, numbered from 1. The Delete
 * button sends the same URL array back to the target fragment in a result intent, under the extra
 * key. Cancel only dismisses and never notifies the target.
 */
package app.filesystem

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selnovio.fiberscopeapp.R
import locator.Locator

class DeleteFileDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView =
                LayoutInflater.from(activity).inflate(R.layout.file_system_dialog_delete, null)
        val tvItemNames = rootView.findViewById<TextView>(R.id.tv_list_items)

        // Both non-null assertions throw if the fragment was not created through the factory
        // methods, which set these arguments.
        val items = arguments!!.getStringArray(ARG_URL_ARRAY_KEY)!!

        val formattedNames = StringBuilder()
        // With two URLs the text is "1. " plus the first name, a newline, then "2. " plus the
        // second name. The newline goes only before entries after the first, so there is no
        // leading or trailing blank line.
        items.forEachIndexed { index, urlWithIds ->
            val locator = Locator.parse(urlWithIds)
            if (index != 0) formattedNames.append("\n")
            formattedNames.append(index + 1)
            formattedNames.append(". ")
            formattedNames.append(locator.nodeName())
        }
        tvItemNames.text = formattedNames

        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.dialog_delete_title)
        builder.setView(rootView)
        builder.setPositiveButton(R.string.delete) { dialog, _ ->
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_URL_ARRAY_KEY, items)

            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

        isCancelable = false

        return builder.create()
    }

    companion object {
        private const val ARG_URL_ARRAY_KEY = "ARG_NODE_URL_ARRAY"
        private const val EXTRA_URL_ARRAY_KEY = "EXTRA_NODE_URL_ARRAY"

        private val TAG = DeleteFileDialogFragment::class.java.name

        fun newInstance(nodeUrl: String) = newInstanceForUrls(arrayOf(nodeUrl))

        fun newInstanceForUrls(nodeUrlArray: Array<String>) =
                DeleteFileDialogFragment().apply {
                    arguments = Bundle().apply { putStringArray(getArgUrlArrayKey(), nodeUrlArray) }
                }

        fun getTag(): String {
            return TAG
        }

        fun getArgUrlArrayKey(): String {
            return ARG_URL_ARRAY_KEY
        }

        fun getExtraUrlArrayKey(): String {
            return EXTRA_URL_ARRAY_KEY
        }
    }
}
