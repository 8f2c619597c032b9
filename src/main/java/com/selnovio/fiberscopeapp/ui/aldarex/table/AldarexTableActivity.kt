/*
 * Shows HTML passed in an intent extra inside a WebView, under a toolbar titled from another
 * extra. Both extras are optional: with no title the toolbar is left unset, and with no data the
 * WebView stays empty.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.table

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import app.files.ViewIds
import com.selnovio.fiberscopeapp.R

class AldarexTableActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aldarex_table)

        intent.getStringExtra("arg_title")?.let {
            setupToolbar(it)
        }

        intent.getStringExtra("arg_data")?.let {
            loadData(it)
        }
    }

    private fun setupToolbar(title: String) {
        findViewById<Toolbar>(ViewIds.toolbar).apply {
            this.title = title
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener { onNavigationClicked(it) }
        }
    }

    private fun loadData(data: String) {
        findViewById<WebView>(ViewIds.webView).apply {
            // The HTML string is loaded with no base URL and no history URL, and is read as UTF-8.
            loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
            // The text zoom is a percentage, so text shows at 120% of default size on tablets and
            // 70% elsewhere.
            settings.textZoom = if (isTablet()) 120 else 70
        }
    }

    private fun onNavigationClicked(view: View) = finish()

    companion object {
    }
}
