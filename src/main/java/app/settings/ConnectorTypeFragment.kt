/*
 * Lists connector types as a single-choice list and applies a change to FiberAnalyser. Switching
 * to SINGLE_FIBER first asks for confirmation through an AlertDialogFragment targeted at this
 * fragment with request code 411. While the dialog is open, the ListView already shows the tapped
 * row as checked. onActivityResult then either commits that checked row on OK or re-checks the
 * current type on cancel. connectorTypeList is filled in onViewCreated and must be set before any
 * click or result handler reads it.
 */
package app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.dialog.AlertDialogFragment
import app.files.ViewIds
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberscopeapp.R

class ConnectorTypeFragment : Fragment() {
  // Public --------------------------------------------------------------------------------------
  companion object {
    fun newInstance() = ConnectorTypeFragment()
  }

  // Override Fragment ----------------------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_preference_list, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureToolbar()
    // Kept in a field rather than a local because onActivityResult needs it to map the checked
    // position back to a connector type.
    connectorTypeList = FiberAnalyser.getConnectorTypeList()
    requireView().findViewById<ListView>(ViewIds.list).choiceMode = ListView.CHOICE_MODE_SINGLE
    requireView().findViewById<ListView>(ViewIds.list).adapter = ArrayAdapter(
        view.context, android.R.layout.simple_list_item_single_choice, connectorTypeList.map { it.getLabel(context) })
    requireView().findViewById<ListView>(ViewIds.list).setOnItemClickListener { parent, view, position, id ->
      onConnectorSelected(parent, view, position, id)
    }
    requireView().findViewById<ListView>(ViewIds.list)
        .setItemChecked(connectorTypeList.indexOf(FiberAnalyser.getConnectorType()), true)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 411 && resultCode == Activity.RESULT_OK) {
      // checkedItemPosition still holds the row tapped before the dialog opened, so OK commits the
      // pending SINGLE_FIBER choice.
      FiberAnalyser.setConnectorType(connectorTypeList[requireView().findViewById<ListView>(ViewIds.list).checkedItemPosition])
    }
    if (requestCode == 411 && resultCode == Activity.RESULT_CANCELED) {
      // FiberAnalyser still holds the old type at this point, so re-checking its position undoes
      // the tap. For example, if the current type sits at position 1 and the user tapped position
      // 0 and then cancelled, row 1 is checked again.
      requireView().findViewById<ListView>(ViewIds.list)
          .setItemChecked(findCurrentConnectorPosition(connectorTypeList), true)
    }
  }

  // Internal ------------------------------------------------------------------------------------
  lateinit var connectorTypeList: List<ConnectorType>

  // Throws NoSuchElementException when the current connector type is not in the list.
  private fun findCurrentConnectorPosition(connectorTypeList: List<ConnectorType>): Int {
    val connectorType = FiberAnalyser.getConnectorType()
    // For an element that is present this gives the same index as indexOf, but first throws
    // instead of returning -1.
    return connectorTypeList.indices.first { connectorType == connectorTypeList[it] }
  }

  private fun configureToolbar() {
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.aldarex)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.connector_type)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }
  }

  private fun onConnectorSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Tapping the row that is already active does nothing, so no dialog appears for it.
    if (FiberAnalyser.getConnectorType() == connectorTypeList[position]) return
    // Only a move to SINGLE_FIBER needs confirmation. Every other target is applied at once.
    if (connectorTypeList[position] == ConnectorType.SINGLE_FIBER) {
      showDeleteWarning()
    } else {
      FiberAnalyser.setConnectorType(connectorTypeList[position])
    }
  }

  private fun onNavigationClick(view: View) {
    activity?.finish()
  }

  // The user's answer comes back through onActivityResult.
  private fun showDeleteWarning() {
    // When the fragment has no context, nothing is shown.
    context?.let {
      val builder = AlertDialogFragment.Builder(it)
      builder.setTitleRes(R.string.warning)
      builder.setMessageRes(R.string.message_aldarex_delete_results)
      builder.setPositiveButtonRes(R.string.continue1)
      builder.setNegativeButtonRes(R.string.back)
      val dialog = builder.build()
      // Targeting this fragment with 411 is what lets onActivityResult recognise this dialog's
      // answer, so the two codes have to stay equal.
      dialog.setTargetFragment(this, 411)
      dialog.show(parentFragmentManager, AlertDialogFragment.tag)
    }
  }
}
