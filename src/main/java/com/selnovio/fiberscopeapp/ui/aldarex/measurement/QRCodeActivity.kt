/*
 * Runs the barcode capture screen with its own layout and toolbar. CaptureActivity calls
 * initializeContent to get the scanner view, so the layout and toolbar are set up there before
 * that view is returned.
 */
package com.selnovio.fiberscopeapp.ui.aldarex.measurement

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.files.ViewIds
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.selnovio.fiberscopeapp.R

class QRCodeActivity : CaptureActivity() {

    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.activity_qr_code)
        setupToolbar()

        // The layout must contain a DecoratedBarcodeView under this id.
        return findViewById<View>(R.id.zxing_barcode_scanner) as DecoratedBarcodeView
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar)!!.apply {
            title = getString(R.string.qr_code_scanner)
            setTitleTextColor(ContextCompat.getColor(this@QRCodeActivity, android.R.color.white))
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener { onNavigationClicked(it) }
        }
    }

    /**
     * The back arrow closes the scanner and returns to the caller.
     */
    private fun onNavigationClicked(view: View) = finish()
}
