/*
 * Binds the naming and metadata fields of the measurement settings to a form. Two tables map view
 * ids to bound properties, one for text fields and one for switches. Loading in onViewCreated and
 * saving in saveSettings walk the same pairs, so the fields read and the fields written cannot
 * drift apart. The name counter is an Int and is handled outside the tables. Saving runs on the
 * back key through isDismissed and on the toolbar arrow; both copy the current view values into
 * the settings object.
 */
package naming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.files.Dismissible
import app.files.ViewIds
import app.prefs.AppSettings
import com.selnovio.fiberscopeapp.R
import org.koin.android.ext.android.inject
import kotlin.reflect.KMutableProperty0

/**
 * Edits the measurement name (prefix, counter, date) and the result metadata that the measure
 * screen reads from AppSettings.measurementSettings. The fields are saved when the screen is left,
 * by the back key or the toolbar arrow.
 */
class NamingFragment : Fragment(), Dismissible {
  // Public --------------------------------------------------------------------------------------
  companion object {
    fun newInstance() = NamingFragment()
  }

  /**
   * Koin resolves it lazily, on first use.
   */
  val settings: AppSettings by inject()

  // Override Fragment ----------------------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.fragment_naming, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    configureToolbar()
    // After recreation the views restore the unsaved edits over these values.
    val s = settings.measurementSettings
    textFields(s).forEach { (id, property) -> view.findViewById<EditText>(id).setText(property.get()) }
    switches(s).forEach { (id, property) -> view.findViewById<SwitchCompat>(id).isChecked = property.get() }
    // The counter is stored as an Int, so it is shown as its decimal text.
    view.findViewById<EditText>(R.id.nameNumberEdit).setText(s.nameNumber.toString())
  }

  // Override Dismissible -------------------------------------------------------------------------
  /**
   * Saves the fields and lets the back press close the screen.
   */
  override fun isDismissed(): Boolean {
    saveSettings()
    return false
  }

  // Internal ------------------------------------------------------------------------------------
  private fun textFields(s: AppSettings.MeasurementSettings): List<Pair<Int, KMutableProperty0<String>>> = listOf(
      R.id.namePrefixEdit to s::namePrefix,
      R.id.jobIdEdit to s::jobId,
      R.id.cableIdEdit to s::cableId,
      R.id.fiberIdEdit to s::fiberId,
      R.id.testIdEdit to s::testId,
      R.id.connectorIdEdit to s::connectorId,
      R.id.companyEdit to s::company,
      R.id.customerEdit to s::customer,
      R.id.operatorAEdit to s::operatorA,
      R.id.operatorBEdit to s::operatorB,
      R.id.locationAEdit to s::locationA,
      R.id.locationBEdit to s::locationB,
      R.id.commentsEdit to s::comments)

  private fun switches(s: AppSettings.MeasurementSettings): List<Pair<Int, KMutableProperty0<Boolean>>> = listOf(
      R.id.nameNumberSwitch to s::isNameNumberEnable,
      R.id.nameDateSwitch to s::isNameDateEnable,
      R.id.directionABSwitch to s::isDirectionAB)

  private fun saveSettings() {
    // Without a view, before onViewCreated or after the view is destroyed, there is nothing to
    // read, so nothing is written.
    val root = view ?: return
    val s = settings.measurementSettings
    textFields(s).forEach { (id, property) -> property.set(root.findViewById<EditText>(id).text.toString()) }
    switches(s).forEach { (id, property) -> property.set(root.findViewById<SwitchCompat>(id).isChecked) }
    // An empty or too long counter keeps the stored value.
    root.findViewById<EditText>(R.id.nameNumberEdit).text.toString().toIntOrNull()?.let { s.nameNumber = it }
  }

  private fun configureToolbar() {
    // Each line looks the toolbar up again through requireView, which throws unless the view
    // exists; this is why the method runs from onViewCreated.
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.aldarex)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setSubtitle(R.string.naming)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigationClick(it) }
  }

  private fun onNavigationClick(view: View) {
    // The save runs first, while the views still hold the edits; finish then closes the whole
    // activity, not just this fragment.
    saveSettings()
    activity?.finish()
  }
}
