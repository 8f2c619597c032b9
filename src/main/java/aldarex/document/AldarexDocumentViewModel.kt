/*
 * Reads the bytes of a single file document or of every file inside a folder document, runs fiber
 * analysis on each, and publishes the title and a list of result items. It also builds a PDF
 * report from the same bytes and saves it beside the document. generatePdf uses the document
 * remembered by load, so load must be called first. Otherwise the read of the lateinit field
 * throws and only the error message is posted. Both public methods post a busy state with a text
 * at the start, post it cleared in finally, and report failures through message.
 */
package aldarex.document

import android.content.Context
import android.graphics.BitmapFactory
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.files.ReportFileTypes
import app.files.UniqueFileNamer
import app.prefs.AppSettings
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberscopeapp.R
import com.selnovio.report.impl.TreportC
import events.EventSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locator.Locator
import document.Document
import document.FileDocument
import document.FolderDocument
import document.ReportDocument
import pdfreport.PdfReportGenerator
import pdfreport.ScopeReport
import pdfreport.ScopeReportInput
import util.StreamUtils
import base.BaseViewModel
import vfs.Name
import vfs.ServiceRegistry
import java.io.ByteArrayOutputStream
import java.io.InputStream

class AldarexDocumentViewModel(
    private val context: Context,
    private val settings: AppSettings,
    private val servicesContainer: ServiceRegistry
) : BaseViewModel() {

    val titleData = MutableLiveData<String>()
    val resultsData = MutableLiveData<List<FiberResultItem>>()
    val pdfResultData = EventSource<Document>()

    /**
     * Set by load and read later by generatePdf.
     */
    private lateinit var currentDocument: Document
    /**
     * Set to true only after a report file has been written; nothing here sets it back to false.
     */
    var reportCreated = false

    // Reads the whole content of the document's node into memory.
    private fun readBytes(document: Document): ByteArray {
        // The node is found through the service registered for the locator's namespace, so each
        // document is read from its own source.
        val node = servicesContainer.getService(document.locator.namespace)
            .nodeProvider.findNode(document.locator)
        // Nullable so the finally block can still run if getContentStream itself throws.
        var stream: InputStream? = null
        try {
            stream = node.contentStream
            val outputStream = ByteArrayOutputStream()
            // Copies in chunks until end of stream. For example, a 2500-byte stream might arrive
            // as 1024, 1024 and 452 bytes and then -1.
            val buffer = ByteArray(1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                outputStream.write(buffer, 0, read)
            }
            return outputStream.toByteArray()
        } finally {
            StreamUtils.closeQuietly(stream)
        }
    }

    fun generatePdf() {
        viewModelScope.launch(Dispatchers.IO) {
            // The native report input, released once the report is written or has failed.
            var pdfInput: ScopeReportInput? = null
            try {
                state.postValue(true to context.getString(R.string.generate_and_save_result_in_pdf))
                // also stores the builder in pdfInput so that the finally block can release it
                // even if reading, generating or saving throws later.
                val pdfBuilder = ScopeReportInput().also { pdfInput = it }
                val pdfGenerator = PdfReportGenerator(TreportC.PORTRAIT_PAGE_ORIENTATION)
                val d = currentDocument
                if (d is FileDocument) {
                    pdfBuilder.addScopeData(
                        d.name,
                        readBytes(d)
                    )
                    pdfBuilder.setLogoImage(BitmapFactory.decodeResource(context.resources, R.raw.report_logo))
                    // The ScopeReport is released right after generation, whether or not
                    // generation succeeds. The builder is released afterwards in the outer
                    // finally.
                    val pdfData = ScopeReport(pdfBuilder).let { try { pdfGenerator.generate(it) } finally { it.release() } }
                    // The report is created in the parent of the node at the document's path,
                    // named after the document with the report file type.
                    val reportFile = servicesContainer.getService(d.locator.namespace)
                        .nodeProvider.findNode(Locator.parse(d.path))
                        .parent.createFile(
                            Name(d.name, ReportFileTypes.reportFileType),
                            UniqueFileNamer(),
                            pdfData.data.inputStream()
                        )
                    reportCreated = true
                    pdfResultData.postValue(ReportDocument(reportFile.locator))
                } else if (d is FolderDocument) {
                    // Only file children go into the report. Other children are skipped, unlike in
                    // load, where they get a placeholder row.
                    d.children.forEach {
                        if (it is FileDocument) {
                            pdfBuilder.addScopeData(
                                it.name,
                                readBytes(it)
                            )
                        }
                    }
                    pdfBuilder.setLogoImage(BitmapFactory.decodeResource(context.resources, R.raw.report_logo))
                    val pdfData = ScopeReport(pdfBuilder).let { try { pdfGenerator.generate(it) } finally { it.release() } }
                    val reportFile = servicesContainer.getService(d.locator.namespace)
                        .nodeProvider.findNode(Locator.parse(d.path))
                        .parent.createFile(
                            Name(d.name, ReportFileTypes.reportFileType),
                            UniqueFileNamer(),
                            pdfData.data.inputStream()
                        )
                    // If the document is neither a file nor a folder, no report is made and only
                    // the busy state is cleared.
                    reportCreated = true
                    pdfResultData.postValue(ReportDocument(reportFile.locator))
                }
            } catch (e: Throwable) {
                val errMessage = context.getString(R.string.error)
                e.printStackTrace()
                // Any failure, including a missing node or a report engine that cannot be loaded
                // (an Error, not an Exception), shows the same generic message.
                message.postValue(errMessage)
            } finally {
                pdfInput?.release()
                state.postValue(false to "")
            }
        }
    }

    fun load(document: Document) {
        currentDocument = document
        // Runs on Main so titleData and resultsData can be set directly. The byte reads and the
        // analysis switch to IO.
        viewModelScope.launch(Dispatchers.Main) {
            state.postValue(true to context.getString(R.string.progress))
            try {
                if (document is FileDocument) {
                    // For a single file, the only result item is created already selected by the
                    // third argument.
                    titleData.value = document.name
                    val result = mutableListOf<FiberResultItem>()
                    val r = withContext(Dispatchers.IO) {
                        FiberAnalyser.getFiberResultFromFile(readBytes(document))
                    }
                    result.add(FiberResultItem(document.name, r, true))
                    resultsData.value = result
                } else if (document is FolderDocument) {
                    titleData.value = document.name
                    val result = mutableListOf<FiberResultItem>()
                    // Children are read and analysed one after another. Each one switches to IO
                    // and back, so the list is complete before it is published.
                    document.children.forEach {
                        if (it is FileDocument) {
                            val r = withContext(Dispatchers.IO) {
                                FiberAnalyser.getFiberResultFromFile(readBytes(it))
                            }
                            result.add(FiberResultItem(it.name, r))
                        } else {
                            // A non-file child keeps its position with a null result. The adapter
                            // then shows the error icon for it.
                            result.add(FiberResultItem(context.getString(R.string.no_data), null))
                        }
                    }
                    // The list has one item per child in the same order, so selectedIndex points
                    // at the same child. An index outside the list, including any index for an
                    // empty folder, throws and ends in the error message.
                    result[document.selectedIndex].selected = true
                    resultsData.value = result
                }
            } catch (e: Exception) {
                message.postValue(context.getString(R.string.error))
            } finally {
                state.postValue(false to "")
            }
        }
    }
}
