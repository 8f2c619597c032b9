/*
 * Shows the about screen as a preference list loaded from the settings XML, with the version
 * summary and the web link summary filled in and the licenses entry opening the licenses screen.
 * onCreate wires the preferences before any view exists, onCreateView inflates the list layout,
 * and onViewCreated then sets up the toolbar, whose navigation button opens the host activity's
 * drawer.
 */
package app.about

import android.os.Bundle
import android.preference.Preference
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.files.ViewIds
import app.preference.PreferenceFragment
import com.selnovio.fiberscopeapp.BuildConfig
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import navigation.Navigator

class AboutFragment : PreferenceFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preference_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences must be loaded first, because the lookups below find them by keys held
        // as string resources.
        addPreferencesFromResource(R.xml.setting)

        findPreference(getString(R.string.key_about_open_source_licenses)).setOnPreferenceClickListener {
            onLicensesClicked(it)
        }
        // The summary joins the version label and the build version name, so a label "Version" and
        // name 1.2.3 give "Version (1.2.3)".
        findPreference(getString(R.string.key_about_app_version)).summary =
            "${getString(R.string.setting_about_version)} (${BuildConfig.VERSION_NAME})"
        findPreference(getString(R.string.key_about_app_link)).summary =
            Html.fromHtml("<a href='https://www.vendor.example/'>https://www.vendor.example</a>")
    }

    private fun onLicensesClicked(preference: Preference): Boolean {
        Navigator.openOssLicenses(activity!!)
        // Returning true marks the click as handled.
        return true
    }

    private fun setupToolbar() {
        // This runs from onViewCreated, so the inflated view and its toolbar already exist when
        // requireView is called.
        requireView().findViewById<Toolbar>(ViewIds.toolbar).apply {
            setTitle(R.string.main_menu_about)
            setNavigationIcon(R.drawable.ic_menu_white_24dp)
            setNavigationOnClickListener {
                onNavigationClicked(it)
            }
        }
    }

    /**
     * The host must be MainActivity, because the cast is unchecked.
     */
    private fun onNavigationClicked(view: View) = (activity as MainActivity).openDrawer()

    companion object {
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}
