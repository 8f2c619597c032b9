/*
 * Shows one Document in a DocumentFragment. On first creation the Document is read from the
 * "document" intent extra, so whoever starts this must supply it under that key. A missing extra
 * makes the cast throw. Recreation restores the fragment.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.document

import android.os.Bundle
import base.BaseActivity
import document.Document
import com.selnovio.fiberscopeapp.R
import aldarex.document.DocumentFragment

class AldarexDocumentActivity : BaseActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_main)

        if (savedInstanceState == null) {
            val document = intent.getSerializableExtra("document") as Document
            DocumentFragment
                .newInstance(document)
                .apply {
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, this)
                        .commit()
                }
        }
    }
}
