/*
 * Adds a new HistoryFragment to fragment_container of activity_no_main, but only on first
 * creation. After recreation the fragment manager restores it, and a second add would stack a
 * duplicate.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.history

import android.os.Bundle
import base.BaseActivity
import app.history.HistoryFragment
import com.selnovio.fiberscopeapp.R

class AldarexHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_no_main)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, HistoryFragment())
                .commit()
        }
    }
}
