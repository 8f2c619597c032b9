/*
 * Shows a report fragment for the Document passed in the intent's "document" extra.
 */
package com.selnovio.fiberscopeapp.ui.report

import android.os.Bundle
import base.BaseActivity
import com.selnovio.fiberscopeapp.R
import document.Document
import ui.report.DocumentReportFragment

class ReportDocumentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_main)

        if (savedInstanceState == null) {
            // The caller must put a serializable Document under this key, or the cast fails.
            val fragment = DocumentReportFragment.newInstance(intent.getSerializableExtra("document") as Document)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    companion object {
    }
}
