/*
 * Hosts AnalysisParamFragment in fragment_container of the shared activity_no_main layout. It is
 * placed only on first creation, because a recreated activity gets it back from the fragment
 * manager. commitNow attaches it before onCreate ends.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.analysis

import android.os.Bundle
import base.BaseActivity
import app.settings.AnalysisParamFragment
import com.selnovio.fiberscopeapp.R

class AldarexAnalysisParamActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_no_main)
        supportFragmentManager.apply {
            if (savedInstanceState == null) {
                beginTransaction()
                    .replace(
                        R.id.fragment_container,
                        AnalysisParamFragment.newInstance()
                    )
                    .commitNow()
            }
        }
    }
}
