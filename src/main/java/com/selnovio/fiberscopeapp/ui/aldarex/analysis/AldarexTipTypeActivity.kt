/*
 * Hosts TipTypeFragment in fragment_container of activity_no_main. It is added only when
 * savedInstanceState is null, since a recreated activity restores it. commitNow attaches it before
 * onCreate returns.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.analysis

import android.os.Bundle
import base.BaseActivity
import app.settings.TipTypeFragment
import com.selnovio.fiberscopeapp.R

class AldarexTipTypeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_main)

        supportFragmentManager.apply {
            if (savedInstanceState == null) {
                beginTransaction()
                    .replace(
                        R.id.fragment_container,
                        TipTypeFragment.newInstance()
                    )
                    .commitNow()
            }
        }
    }
}
