/*
 * Shows the analysis parameters from FiberAnalyser as a single-choice list and writes the tapped
 * one straight back to FiberAnalyser, with no confirmation step. The list is fetched once when the
 * view is created. Its short names feed the adapter, and the click listener captures the same
 * list, so one row position indexes both. The row for the current parameter is checked last, after
 * the adapter has been set.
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
import com.selnovio.fiberanalyser.AnalysisParam
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberscopeapp.R

class AnalysisParamFragment : Fragment() {
  // Public --------------------------------------------------------------------------------------
  companion object {
    fun newInstance() = AnalysisParamFragment()
  }

  // Override Fragment ----------------------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_preference_list, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureToolbar()
    val analysisParams = FiberAnalyser.getAnalysisParamList()
    // In single-choice mode the ListView keeps track of the checked row itself, so a tap moves the
    // check mark without any code here.
    requireView().findViewById<ListView>(ViewIds.list).choiceMode = ListView.CHOICE_MODE_SINGLE
    requireView().findViewById<ListView>(ViewIds.list).adapter = ArrayAdapter(
        view.context, android.R.layout.simple_list_item_single_choice, analysisParams.map { it.shortName })
    requireView().findViewById<ListView>(ViewIds.list).setOnItemClickListener { parent, view, position, id ->
      onAnalysisParamSelected(analysisParams, parent, view, position, id)
    }
    // indexOf returns -1 when the current parameter is not in the list. Otherwise, for example,
    // the third entry gives position 2.
    requireView().findViewById<ListView>(ViewIds.list).setItemChecked(analysisParams.indexOf(FiberAnalyser.getAnalysisParam()), true)
  }

  private fun configureToolbar() {
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.aldarex)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.aldarex_analysis)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }
  }

  private fun onAnalysisParamSelected(analysisParamList: List<AnalysisParam>,
      parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // position maps straight into analysisParamList because the adapter was built from this same
    // list in the same order.
    FiberAnalyser.setAnalysisParam(analysisParamList[position])
  }

  private fun onNavigationClick(view: View) {
    // Finishes the whole host activity rather than popping back to a previous fragment.
    activity?.finish()
  }


}
