/*
 * Fills a save dialog with a default file name built from the measurement naming settings and a
 * readable label for the folder stored in measPath. Tapping the folder field opens
 * NodeDetailsDialog with this fragment as target; the folder it returns is written to measPath as
 * a locator string, and the label is rebuilt from it. Save passes the edited name and the raw
 * measPath, not the label, to the target fragment's onActivityResult with RESULT_OK and the target
 * request code. Cancel only dismisses.
 */
package app.aldarex

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selnovio.fiberscopeapp.R
import app.filesystem.NodeDetailsDialog
import locator.Locator
import org.koin.android.ext.android.inject
import app.prefs.AppSettings
import app.files.ViewIds
import vfs.Node
import vfs.ServiceRegistry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Proposes a file name and a folder for a aldarex image and hands both to the target fragment
 * through its onActivityResult.
 */
class SaveImageDialogFragment : DialogFragment() {

    /**
     * Request code that tags results coming back from the folder picker, checked in
     * onActivityResult.
     */
    private val folderRequestCode = 403
    val settings: AppSettings by inject()
    val services: ServiceRegistry by inject()

    private lateinit var rootView: View

    companion object {
        /**
         * Intent extra names under which onSaveClicked returns the file name and the folder path.
         */
        val fileNameKey = "EXTRA_FILE_NAME"
        val filePathKey = "EXTRA_FILE_PATH"

        fun newInstance(): SaveImageDialogFragment {
            return SaveImageDialogFragment()
        }
    }

    /**
     * Builds "<store kind>: <name path>" from measPath. Any failure, including a path that
     * Locator.parse rejects, also empties measPath in the settings, so saves return the empty path
     * until a folder is picked; the label then shows the local file service with root /.
     */
    private fun buildLocationLabel(): String {
        val path = settings.measurementSettings.measPath
        return try {
            // parse returns null for text that is not a locator, which takes the fallback below.
            val locator = Locator.parse(path) ?: throw IllegalArgumentException("Not a locator: $path")
            val scheme = locator.namespace
            val displayName = schemeDisplayName(scheme)
            "$displayName: ${formatLocatorName(locator)}"
        } catch (e: Exception) {
            // Unparseable path: reset it and fall back to the local root
            settings.measurementSettings.measPath = ""
            val defaultScheme =
                services.getService("com-optixsoft-filesystem-local").name
            "${schemeDisplayName(defaultScheme)}: /"
        }
    }

    /**
     * Only the exact local file service id gets the local files label; every other scheme is
     * labelled as cloud files.
     */
    private fun schemeDisplayName(scheme: String) =
        if ("com-optixsoft-filesystem-local" == scheme) {
            requireContext().getString(R.string.local_files)
        } else {
            requireContext().getString(R.string.cloud_files)
        }

    private fun formatLocatorName(locator: Locator): String {
        return locator.namePath
    }

    private fun populateFields() {
        val measurementSettings = settings.measurementSettings
        val prefix = measurementSettings.namePrefix
        // The name is the prefix, then "_" and the counter when numbering is on, then "_" and a
        // 14-digit yyyyMMddHHmmss timestamp when dates are on; with prefix "MPO", counter 7 and
        // dates off this gives "MPO_7".
        val number = if (measurementSettings.isNameNumberEnable) "_${measurementSettings.nameNumber}" else ""
        val dateStr = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            .format(Date())
        val date = if (measurementSettings.isNameDateEnable) "_$dateStr" else ""
        val defaultName = "$prefix$number$date"

        rootView.findViewById<EditText>(ViewIds.fileNameEdit).setText(defaultName)

        rootView.findViewById<EditText>(ViewIds.filePathEdit).apply {
            setText(buildLocationLabel())
            // Puts the cursor after the last character of the label.
            setSelection(rootView.findViewById<EditText>(ViewIds.filePathEdit).text.length)
            setOnClickListener { onLocationClicked(it) }
        }
    }

    private fun onLocationClicked(view: View?) {
        openFolderPicker()
    }

    private fun onSaveClicked(di: DialogInterface, i: Int) {
        val returnIntent = Intent()
        returnIntent.putExtra(fileNameKey, rootView.findViewById<EditText>(ViewIds.fileNameEdit).text.toString())
        returnIntent.putExtra(filePathKey, settings.measurementSettings.measPath)
        // Requires the caller to have set a target fragment, or the !! throws; the AlertDialog
        // closes itself after a positive button click, so no dismiss is needed here.
        targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, returnIntent)
    }

    private fun onCancelClicked(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun openFolderPicker() {
        val currentPath = settings.measurementSettings.measPath
        val chooseFolderDialog = NodeDetailsDialog.newInstance(currentPath)
        // The chosen folder comes back to this fragment's onActivityResult under folderRequestCode.
        chooseFolderDialog.setTargetFragment(this, folderRequestCode)
        chooseFolderDialog.show(
            parentFragmentManager,
            NodeDetailsDialog.tag
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        rootView = inflater.inflate(R.layout.dialog_aldarex_save, null)

        populateFields()

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.aldarex_save_dialog)
        builder.setView(rootView)
        builder.setPositiveButton(R.string.save) { di, i -> onSaveClicked(di, i) }
        builder.setNegativeButton(R.string.cancel) { di, i -> onCancelClicked(di, i) }

        return builder.create()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful folder pick that carries data is handled; other results and other
        // request codes leave measPath unchanged.
        if (requestCode == folderRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // Folder picked in NodeDetailsDialog
            val folder = data.getSerializableExtra(
                NodeDetailsDialog.extraFolderKey
            ) as Node

            val locator = folder.locator
            // buildLocationLabel parses this string next, and onSaveClicked returns it as the
            // path.
            val path = locator.toStringWithIds()
            settings.measurementSettings.measPath = path

            rootView.findViewById<EditText>(ViewIds.filePathEdit).apply {
                setText(buildLocationLabel())
                setSelection(rootView.findViewById<EditText>(ViewIds.filePathEdit).text.length)
            }
        }
    }
}
