/*
 * Serves as the hub screen for analysis settings. Each row either opens a sub-screen through
 * Navigator or, for the switches, writes the new state straight into FiberAnalyser. Listeners are
 * wired once in onViewCreated, while every shown value is reloaded from FiberAnalyser in onResume,
 * so values changed on the sub-screens appear when the user returns. The fragment holds no fields,
 * so FiberAnalyser is the only place these settings live. The toolbar back arrow finishes the
 * activity.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.files.ViewIds
import app.preference.PreferenceFragment
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberscopeapp.R
import navigation.Navigator

class AnalysisSettingsFragment : PreferenceFragment() {
  // Public --------------------------------------------------------------------------------------
  companion object {
    fun newInstance() = AnalysisSettingsFragment()
  }

  // Override PreferenceFragment -----------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_aldarex_analysis, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureToolbar()
    // The connector type, tip type, fiber configuration and analysis parameter rows open separate
    // screens instead of editing in place. refreshUi reads their chosen values back when this
    // fragment resumes.
    view.findViewById<LinearLayout>(ViewIds.connectorTypeRow).setOnClickListener { onConnectorTypeRowClick(it) }
    view.findViewById<LinearLayout>(ViewIds.tipTypeRow).setOnClickListener { onTipTypeRowClick(it) }
    view.findViewById<LinearLayout>(ViewIds.fiberConfigurationRow).setOnClickListener { onFiberConfigurationRowClick(it) }
    // The switch listeners are registered before onResume runs refreshUi. When refreshUi sets
    // isChecked to a value that differs from the current state, the listener fires and writes that
    // same value back to FiberAnalyser.
    view.findViewById<SwitchCompat>(ViewIds.rectModeSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
      onRectModeChanged(buttonView, isChecked)
    }
    view.findViewById<LinearLayout>(ViewIds.analysisParamRow).setOnClickListener { onAnalysisParamRowClick(it) }
    view.findViewById<SwitchCompat>(ViewIds.autoCenteringSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
      onAutoCenteringChanged(buttonView, isChecked)
    }
    view.findViewById<SwitchCompat>(ViewIds.autoFreezeSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
      onAutoFreezeChanged(buttonView, isChecked)
    }
    view.findViewById<SwitchCompat>(ViewIds.shakeModeSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
      onShakeModeChanged(buttonView, isChecked)
    }
  }

  /**
   * Runs on first display and again on each return from a sub-screen, so the labels and switches
   * show whatever those screens stored.
   */
  override fun onResume() {
    super.onResume()
    refreshUi()
  }

  // Internal ------------------------------------------------------------------------------------
  private fun refreshUi() {
    requireView().findViewById<TextView>(ViewIds.connectorTypeValue).text =
        FiberAnalyser.getConnectorType().getLabel(context)
    requireView().findViewById<TextView>(ViewIds.tipTypeValue).text =
        FiberAnalyser.getTipType().getLabel(context)
    // Multi-fiber connectors show the fiber configuration row and hide the single-fiber row. Other
    // connectors do the reverse, so after a refresh exactly one of the two rows is visible.
    if (FiberAnalyser.getConnectorType().isMultiFiber()) {
      requireView().findViewById<LinearLayout>(ViewIds.fiberConfigurationRow).visibility = View.VISIBLE
      // The configuration label is only read and shown when the connector is multi-fiber.
      requireView().findViewById<TextView>(ViewIds.fiberConfigurationValue).text =
          FiberAnalyser.getFiberConfiguration().getLabel()
      requireView().findViewById<LinearLayout>(ViewIds.singleFiberRow).visibility = View.GONE
    } else {
      requireView().findViewById<LinearLayout>(ViewIds.fiberConfigurationRow).visibility = View.GONE
      requireView().findViewById<LinearLayout>(ViewIds.singleFiberRow).visibility = View.VISIBLE
    }
    requireView().findViewById<SwitchCompat>(ViewIds.rectModeSwitch).isChecked = FiberAnalyser.isRectMode()
    requireView().findViewById<TextView>(ViewIds.analysisParamValue).text = FiberAnalyser.getAnalysisParam().shortName
    requireView().findViewById<SwitchCompat>(ViewIds.autoCenteringSwitch).isChecked = FiberAnalyser.isAutoCentering()
    requireView().findViewById<SwitchCompat>(ViewIds.autoFreezeSwitch).isChecked = FiberAnalyser.isAutoFreeze()
    requireView().findViewById<SwitchCompat>(ViewIds.shakeModeSwitch).isChecked = FiberAnalyser.isShakeMode()
  }

  private fun configureToolbar() {
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.aldarex)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.settings)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }
  }

  private fun onConnectorTypeRowClick(view: View) {
    // The result is not awaited here. The new connector type reaches the screen through refreshUi
    // in onResume.
    Navigator.openAldarexConnectorType(view.context)
  }

  private fun onTipTypeRowClick(view: View) {
    Navigator.openAldarexTipType(view.context)
  }

  private fun onFiberConfigurationRowClick(view: View) {
    Navigator.openAldarexConfiguration(view.context)
  }

  private fun onAnalysisParamRowClick(view: View) {
    Navigator.openAldarexAnalysisParam(view.context)
  }

  private fun onRectModeChanged(view: CompoundButton?, checked: Boolean) {
    // Takes effect at once. Unlike the connector and fiber configuration screens, these switches
    // ask for no confirmation.
    FiberAnalyser.setRectMode(checked)
  }

  private fun onAutoCenteringChanged(view: CompoundButton?, checked: Boolean) {
    FiberAnalyser.setAutoCentering(checked)
  }

  private fun onAutoFreezeChanged(view: CompoundButton?, checked: Boolean) {
    FiberAnalyser.setAutoFreeze(checked)
  }

  private fun onShakeModeChanged(view: CompoundButton?, checked: Boolean) {
    FiberAnalyser.setShakeMode(checked)
  }

  private fun onNavigationClick(view: View) {
    activity?.finish()
  }
}
