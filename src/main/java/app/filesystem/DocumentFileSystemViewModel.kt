/*
 * Opens a file picked in the browser as a Document. Only scope and report file types are allowed.
 * openFile starts a coroutine on the IO dispatcher, which reads the node's whole content into
 * memory. A report file becomes a ReportDocument. A scope file is parsed by FiberAnalyser, and
 * when its mpoSize is nonzero, every scope file in the same folder is parsed too. The files that
 * match are gathered into a FolderDocument. Each result is posted to documents, and any
 * exception's message is posted to message.
 */
package app.filesystem

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.files.AllowedTypesFilter
import app.files.ReportFileTypes
import app.prefs.AppSettings
import com.selnovio.fiberanalyser.FiberAnalyser
import document.Document
import document.FileDocument
import document.FolderDocument
import document.ReportDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.StreamUtils
import java.io.ByteArrayOutputStream
import java.io.InputStream
import vfs.Node
import vfs.ServiceRegistry

class DocumentFileSystemViewModel(
    context: Context,
    settings: AppSettings,
    servicesContainer: ServiceRegistry)
  : FileSystemViewModel(
    context,
    settings,
    servicesContainer,
    AllowedTypesFilter.of(ReportFileTypes.scopeFileType, ReportFileTypes.reportFileType),
    false)
{

  /**
   * Copies the stream into memory 1024 bytes at a time until read returns a negative count, so an
   * empty node yields an empty array.
   */
  private suspend fun getContents(node: Node): ByteArray =
      withContext(Dispatchers.IO) {
        // It is declared outside try so that finally can close it; it stays null if the
        // contentStream getter throws.
        var contentStream: InputStream? = null
        try {
          contentStream = node.contentStream
          val contentOut = ByteArrayOutputStream()
          val buffer = ByteArray(1024)
          while (true) {
            val nRead = contentStream.read(buffer)
            if (nRead < 0) break
            contentOut.write(buffer, 0, nRead)
          }
          contentOut.toByteArray()
        }
        finally {
          StreamUtils.closeQuietly(contentStream)
        }
      }

  /**
   * folder is the folder to scan and file the scope file that was opened, with content as its
   * bytes.
   */
  private suspend fun getAldarexDocument(folder: Node, file: Node, content: ByteArray): Document {
    val fiberResult = FiberAnalyser.getFiberResultFromFile(content)
    val mpoId = fiberResult.jobID
    val mpoCableId = fiberResult.cableID
    val mpoFiberId = fiberResult.fiberID
    val mpoTraceId = fiberResult.traceID
    val mpoSize = fiberResult.mpoSize
    // An mpoSize of 0 marks a file that is not part of a set, so it opens alone as a FileDocument.
    return if (mpoSize == 0) {
      FileDocument(file.locator)
    } else {
      // There is one slot per member of the set, and slots whose file is not found stay null. For
      // example, with mpoSize 12, a file with index 3 fills slot 2.
      val sisterDocuments = arrayOfNulls<Document>(mpoSize)
      // Collect the scope files in the same folder that belong to the same MPO measurement
      folder.children
          .forEach {
            // Every scope file in the folder is read and parsed, file included, so it also fills
            // its own slot.
            if (it.name.mimeType == ReportFileTypes.scopeFileType) {
              val sisterContent = getContents(it)
              val sisterResult = FiberAnalyser.getFiberResultFromFile(sisterContent)
              // A sister must match on job, cable, fiber and trace IDs and on mpoSize, so files
              // from other measurements are skipped.
              if ((mpoId == sisterResult.jobID)
                  && (mpoCableId == sisterResult.cableID)
                  && (mpoFiberId == sisterResult.fiberID)
                  && (mpoTraceId == sisterResult.traceID)
                  && (mpoSize == sisterResult.mpoSize)) {
                // The index is 1-based. An index outside 1..mpoSize throws, and the catch in
                // startAsyncContentStreaming reports that as a message.
                sisterDocuments[sisterResult.index - 1] = FileDocument(it.locator)
              }
            }
          }
      // The selected position is the file's own slot in sisterDocuments, again converted from
      // 1-based.
      FolderDocument(sisterDocuments, folder.locator, (fiberResult.index - 1))
    }
  }

  private fun startAsyncContentStreaming(nodeModel : FileSystemNodeModel) {
    val node = nodeModel.node
    // A model without a node opens nothing.
    if (node == null) return
    // The job is tied to viewModelScope, so it is cancelled when the ViewModel is cleared.
    viewModelScope.launch(Dispatchers.IO) {
      try {
        val content = getContents(node)
        if(node.name.mimeType == ReportFileTypes.scopeFileType) {
          val document = getAldarexDocument(node.parent,node,content)
          // postValue is used because this runs off the main thread.
          documents.postValue(document)
        }
        else
          documents.postValue(ReportDocument(node.locator))
      }
      catch (e: Exception) {
        // Read and parse failures alike end here. The posted message may be null.
        message.postValue(e.message)
      }
    }
  }

  override fun openFile(nodeModel : FileSystemNodeModel) {
    startAsyncContentStreaming(nodeModel)
  }

}
