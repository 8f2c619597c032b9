/*
 * Reads a document's content into memory off the main thread and publishes the title and bytes
 * through live data for the fragment. loadDocument sets the title at once and marks the shared
 * state as busy. It reads the bytes on the IO dispatcher and then publishes them, or passes an
 * exception's message to message; state is reset to not busy in both cases.
 */
package ui.report

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import base.BaseViewModel
import document.Document
import document.ReportDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.prefs.AppSettings
import util.StreamUtils
import vfs.ServiceRegistry
import java.io.ByteArrayOutputStream
import java.io.IOException

class ReportDocumentViewModel(private val context: Context, private val settings: AppSettings, private val servicesContainer: ServiceRegistry)
    : BaseViewModel() {
    val titleLiveData = MutableLiveData<String>()
    val contentsLiveData = MutableLiveData<ByteArray>()

    fun loadDocument(document: ReportDocument) {
        titleLiveData.value = document.title
        viewModelScope.launch(Dispatchers.Main) {

            try {
                state.value = Pair(true, "Progress")
                val bytes = withContext(Dispatchers.IO) {
                    getContents(document)
                }
                contentsLiveData.value = bytes
            } catch (exc: Exception) {
                message.value = exc.message
            }

            // Reached after both the success path and the catch, so the busy flag is cleared
            // either way.
            state.value = Pair(false, "")
        }
    }

    // Reads the whole content of the document's resolved file into memory.
    @Throws(IOException::class)
    private suspend fun getContents(document: Document): ByteArray = withContext(Dispatchers.IO) {
        // The locator's namespace picks the service whose node provider resolves the locator to
        // the node whose stream is read.
        val stream = servicesContainer
            .getService(document.locator.namespace)
            .nodeProvider
            .findNode(document.locator)
            .contentStream
        try {
            val baos = ByteArrayOutputStream()
            // Copies in 1024-byte chunks. A 2500-byte stream reads 1024, 1024 and 452 bytes, then
            // -1 ends the loop.
            val buffer = ByteArray(1024)
            while (true) {
                val n = stream.read(buffer)
                if (n < 0) break
                baos.write(buffer, 0, n)
            }
            baos.toByteArray()
        } finally {
            // Runs whether the copy finishes or throws, so the stream is closed on both paths.
            StreamUtils.closeQuietly(stream)
        }
    }
}
