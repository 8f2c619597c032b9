/*
 * Shows one switch that turns the app log on or off, plus a toolbar whose navigation icon opens
 * the drawer. The view is inflated from a layout. onViewCreated then sets up the toolbar and binds
 * the switch to the log settings in AppSettings, which Koin supplies. Each flip is written to the
 * settings at once, so nothing needs saving when the screen closes.
 */
package diagnostic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.files.ViewIds
import app.prefs.AppSettings
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import org.koin.android.ext.android.inject

/**
 * The drawer's diagnostic screen. It switches the app log on and off; AndroidLogTree reads the
 * switch on every log call, so a change applies at once.
 */
class DiagnosticFragment : Fragment() {

    /**
     * Koin's inject is lazy, so the settings are first resolved when onViewCreated reads them.
     */
    val settings: AppSettings by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_diagnostic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        view.findViewById<SwitchCompat>(R.id.logEnableSwitch).apply {
            // Set before the listener is attached, so showing the value does not write it back.
            isChecked = settings.logSettings.isLogEnable
            setOnCheckedChangeListener { _, isChecked -> settings.logSettings.isLogEnable = isChecked }
        }
    }

    private fun setupToolbar() {
        // requireView throws until the fragment has a view, so setupToolbar must only run from
        // onViewCreated or later.
        requireView().findViewById<Toolbar>(ViewIds.toolbar).apply {
            setTitle(R.string.main_menu_diagnostic)
            setNavigationIcon(R.drawable.ic_menu_white_24dp)
            setNavigationOnClickListener {
                onNavigationClicked(it)
            }
        }
    }

    /**
     * The host is MainActivity, whose drawer lists this screen.
     */
    private fun onNavigationClicked(view: View) = (activity as MainActivity).openDrawer()

    companion object {
        fun newInstance(): DiagnosticFragment {
            return DiagnosticFragment()
        }
    }
}
