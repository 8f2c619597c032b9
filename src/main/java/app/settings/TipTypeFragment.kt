/*
 * Shows the analyser's tip types in a single-choice list with the current one checked, and writes
 * a tapped row straight back to the analyser. tipTypeList is filled in onViewCreated and is the
 * one mapping between row positions and tip types, for both the labels and the click handler, so
 * it must be set before any click arrives. The back arrow finishes the hosting activity.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.files.ViewIds
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult.TipType
import com.selnovio.fiberscopeapp.R

/**
 * Single-choice list of the tip types that fit the current connector. Tapping a row applies it at
 * once, with no confirmation.
 */
class TipTypeFragment : Fragment() {
  // Public --------------------------------------------------------------------------------------
  companion object {
    /**
     * Takes no arguments; all state comes from the analyser when the view is created.
     */
    fun newInstance() = TipTypeFragment()
  }

  // Override Fragment ----------------------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_preference_list, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureToolbar()
    // The list depends on the connector, so it is read here and the click handler maps row
    // positions back through it.
    tipTypeList = FiberAnalyser.getTipTypeList()
    // Single choice mode is set before the checked row, since setItemChecked keeps no check while
    // the list has no choice mode.
    requireView().findViewById<ListView>(ViewIds.list).choiceMode = ListView.CHOICE_MODE_SINGLE
    requireView().findViewById<ListView>(ViewIds.list).adapter = ArrayAdapter(
        view.context, android.R.layout.simple_list_item_single_choice, tipTypeList.map { it.getLabel(context) })
    requireView().findViewById<ListView>(ViewIds.list).setOnItemClickListener { parent, view, position, id ->
      onTipTypeSelected(parent, view, position, id)
    }
    // indexOf gives -1 when the current tip type is not in the list, and then no row is checked.
    requireView().findViewById<ListView>(ViewIds.list)
        .setItemChecked(tipTypeList.indexOf(FiberAnalyser.getTipType()), true)
  }

  // Internal ------------------------------------------------------------------------------------
  lateinit var tipTypeList: List<TipType>

  private fun configureToolbar() {
    // The toolbar comes from the inflated layout, so this runs only after the view exists.
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.aldarex)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.tip_type)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }
  }

  private fun onTipTypeSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // Tapping the current type again does nothing.
    if (FiberAnalyser.getTipType() == tipTypeList[position]) return
    // The list marks the tapped row as checked by itself in single choice mode, so nothing else is
    // redrawn here.
    FiberAnalyser.setTipType(tipTypeList[position])
  }

  private fun onNavigationClick(view: View) {
    // With no attached activity nothing happens.
    activity?.finish()
  }
}
