/*
 * Shows AnalysisSettingsFragment in fragment_container of activity_no_main. It is added only when
 * savedInstanceState is null, since recreation restores it. The commit is asynchronous, so it
 * attaches after onCreate returns.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.analysis

import android.os.Bundle
import base.BaseActivity
import app.settings.AnalysisSettingsFragment
import com.selnovio.fiberscopeapp.R

class AldarexAnalysisActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_main)

        supportFragmentManager.apply {
            if (savedInstanceState == null) {
                beginTransaction()
                    .replace(
                        R.id.fragment_container,
                        AnalysisSettingsFragment.newInstance()
                    )
                    .commit()
            }
        }
    }
}
