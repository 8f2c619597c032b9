/*
 * Lists fiber configurations as a single-choice list. Moving to a configuration with at least as
 * many fibers as the current one applies at once, while moving to fewer fibers asks for
 * confirmation first. The confirmation dialog targets this fragment with request code 410.
 * onActivityResult then either commits the row the ListView has already checked or restores the
 * check to FiberAnalyser's current configuration. fiberConfigurationList is loaded in
 * onViewCreated, and every row position indexes into it.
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
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberCount
import com.selnovio.fiberscopeapp.R

class FiberConfigFragment : Fragment() {
  // Public --------------------------------------------------------------------------------------
  companion object {
    fun newInstance() = FiberConfigFragment()
  }

  // Override Fragment ----------------------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_preference_list, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureToolbar()
    // Kept in a field so that onActivityResult can turn the checked position back into a
    // FiberCount.
    fiberConfigurationList = FiberAnalyser.getFiberConfigurationList()
    requireView().findViewById<ListView>(ViewIds.list).choiceMode = ListView.CHOICE_MODE_SINGLE
    requireView().findViewById<ListView>(ViewIds.list).adapter = ArrayAdapter(
        view.context, android.R.layout.simple_list_item_single_choice, fiberConfigurationList.map { it.label })
    requireView().findViewById<ListView>(ViewIds.list).setOnItemClickListener { parent, view, position, id ->
      onFiberConfigSelected(parent, view, position, id)
    }
    requireView().findViewById<ListView>(ViewIds.list)
        .setItemChecked(fiberConfigurationList.indexOf(FiberAnalyser.getFiberConfiguration()), true)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 410 && resultCode == Activity.RESULT_OK) {
      // checkedItemPosition still points at the row tapped before the warning appeared, so OK
      // commits that pending smaller configuration.
      FiberAnalyser.setFiberConfiguration(fiberConfigurationList[requireView().findViewById<ListView>(ViewIds.list).checkedItemPosition])
    }
    if (requestCode == 410 && resultCode == Activity.RESULT_CANCELED) {
      // Gives the same result as indexOf, including -1 when the current configuration is not in
      // the list.
      val index = fiberConfigurationList.indexOfFirst {
        it == FiberAnalyser.getFiberConfiguration()
      }
      // Moves the check mark back to the configuration FiberAnalyser still holds, which undoes the
      // tap visually.
      requireView().findViewById<ListView>(ViewIds.list).setItemChecked(index, true)
    }
  }

  // Internal ------------------------------------------------------------------------------------
  lateinit var fiberConfigurationList: List<FiberCount>

  private fun configureToolbar() {
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.aldarex)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.fiber_configuration)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }
  }

  private fun onFiberConfigSelected(parent: AdapterView<*>?, view: View?,
                                       position: Int, id: Long) {
    // Tapping the configuration that is already active is ignored, so no warning appears.
    if (FiberAnalyser.getFiberConfiguration() == fiberConfigurationList[position]) return
    val fiberCountCurrent = FiberAnalyser.getFiberConfiguration().getCount()
    val fiberCountSelected = fiberConfigurationList[position].getCount()
    // Compares fiber counts. For example, with a current count of 8, selecting 12 or 8 applies
    // directly, while selecting 4 opens the warning.
    if (fiberCountSelected>=fiberCountCurrent) {
      FiberAnalyser.setFiberConfiguration(fiberConfigurationList[position])
    } else {
      showDeleteWarning()
    }
  }

  private fun onNavigationClick(view: View) {
    // Finishes the host activity instead of popping a fragment.
    activity?.finish()
  }

  // The user's answer comes back through onActivityResult.
  private fun showDeleteWarning() {
    context?.let {
      val builder = AlertDialogFragment.Builder(it)
      builder.setTitleRes(R.string.warning)
      builder.setMessageRes(R.string.message_aldarex_delete_results)
      builder.setPositiveButtonRes(R.string.continue1)
      builder.setNegativeButtonRes(R.string.back)
      val dialog = builder.build()
      // The dialog's result is matched on 410 in onActivityResult, so this code and that check
      // have to stay equal.
      dialog.setTargetFragment(this, 410)
      dialog.show(parentFragmentManager, AlertDialogFragment.tag)
    }
  }
}
