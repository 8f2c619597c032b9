/*
 * Hosts the naming fragment in a single container and lets a visible fragment take the back press
 * before the activity does.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.naming

import android.os.Bundle
import base.BaseActivity
import naming.NamingFragment
import app.files.Dismissible
import com.selnovio.fiberscopeapp.R

class AldarexNamingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_main)

        // This runs only on first creation, because after recreation the fragment manager restores
        // the fragment itself. commitNow attaches it at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, NamingFragment.newInstance())
                .commitNow()
        }
    }

    /**
     * isDismissed is asked only of visible Dismissible fragments, and the search stops at the
     * first true result. If none returns true, the default back handling runs.
     */
    override fun onBackPressed() {
        // A visible fragment may consume the back press itself
        when (supportFragmentManager.fragments
            .any { it.isVisible && it is Dismissible && it.isDismissed() }) {
            true -> return
            else -> super.onBackPressed()
        }
    }
}
