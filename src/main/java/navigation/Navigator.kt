/*
 * Starts the app's screens from a caller's context. Each method builds an explicit Intent for one
 * activity and starts it at once. Screens that take no input share the bare intent from
 * createIntent. The document and table screens attach extras under fixed string keys, which must
 * match the keys their target activities read. openUri instead hands a URI to whichever app can
 * view it.
 */
package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexAnalysisActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexAnalysisParamActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexConfigurationActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexConnectorTypeActivity
import com.selnovio.fiberscopeapp.ui.aldarex.analysis.AldarexTipTypeActivity
import com.selnovio.fiberscopeapp.ui.aldarex.document.AldarexDocumentActivity
import com.selnovio.fiberscopeapp.ui.aldarex.history.AldarexHistoryActivity
import com.selnovio.fiberscopeapp.ui.aldarex.naming.AldarexNamingActivity
import com.selnovio.fiberscopeapp.ui.aldarex.table.AldarexTableActivity
import com.selnovio.fiberscopeapp.ui.filesystem.setting.FileSystemSettingActivity
import com.selnovio.fiberscopeapp.ui.report.ReportDocumentActivity
import document.Document
import util.Preconditions

/**
 * Being an object, it needs no instance and keeps no state between calls.
 */
object Navigator {
    fun openUri(activity: Context, uri: Uri) {
        Preconditions.checkNotNull(activity, "activity")
        // This is an implicit ACTION_VIEW intent, so the system picks the handler, and
        // startActivity throws ActivityNotFoundException when no app can open the URI.
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun openAldarexAnalysis(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexAnalysisActivity::class.java))
    }

    fun openAldarexAnalysisParam(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexAnalysisParamActivity::class.java))
    }

    fun openAldarexConfiguration(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexConfigurationActivity::class.java))
    }

    fun openAldarexConnectorType(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexConnectorTypeActivity::class.java))
    }

    fun openAldarexDocument(starter: Activity, document: Document) {
        starter.startActivity(
            Intent(starter, AldarexDocumentActivity::class.java).apply {
                // The document travels under the key "document", the same key that
                // openAldarexDocumentForResult and openReportDocument use.
                putExtra("document", document)
            })
    }

    /**
     * Works like openAldarexDocument, but the outcome is delivered to starter's onActivityResult,
     * tagged with requestCode so the caller can tell it apart.
     */
    fun openAldarexDocumentForResult(starter: Activity, document: Document, requestCode: Int) {
        starter.startActivityForResult(
            Intent(starter, AldarexDocumentActivity::class.java).apply {
                putExtra("document", document)
            }, requestCode)
    }

    fun openAldarexHistory(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexHistoryActivity::class.java))
    }

    fun openAldarexNaming(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexNamingActivity::class.java))
    }

    fun openAldarexTable(starter: Context, title: String, table: String) {
        starter.startActivity(
            Intent(starter, AldarexTableActivity::class.java).apply {
                // The title and table arrive as plain String extras under "arg_title" and
                // "arg_data".
                putExtra("arg_title", title)
                putExtra("arg_data", table)
            })
    }

    fun openAldarexTipType(starter: Context) {
        starter.startActivity(createIntent(starter, AldarexTipTypeActivity::class.java))
    }

    fun openFileSystemSetting(starter: Context) {
        starter.startActivity(createIntent(starter, FileSystemSettingActivity::class.java))
    }

    /**
     * OssLicensesMenuActivity comes from the Play services OSS licenses library and lists the
     * app's dependency licenses.
     */
    fun openOssLicenses(starter: Context) {
        starter.startActivity(createIntent(starter, OssLicensesMenuActivity::class.java))
    }

    fun openReportDocument(starter: Context, document: Document) {
        starter.startActivity(
            Intent(starter, ReportDocumentActivity::class.java).apply {
                putExtra("document", document)
            })
    }

    /**
     * Returns an explicit intent with no extras or flags; every parameterless open method relies
     * on it.
     */
    private fun createIntent(starter: Context, activityClass: Class<*>): Intent {
        return Intent(starter, activityClass)
    }
}
