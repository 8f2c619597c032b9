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
    AllowedTypesFilter.Builder.of(ReportFileTypes.scopeFileType, ReportFileTypes.reportFileType),
    false)
{

  /**
   * Reads the whole node into memory on the IO dispatcher; the stream is closed in the finally
   * block whether reading succeeds or throws.
   */
  private suspend fun getContents(node: Node): ByteArray =
      withContext(Dispatchers.IO) {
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
   * node0 is the folder to scan and node1 the scope file that was opened, with content1 as its
   * bytes.
   */
  private suspend fun getAldarexDocument(node0: Node, node1: Node, content1: ByteArray): Document {
    val fiberResult1 = FiberAnalyser.getFiberResultFromFile(content1)
    val mpoId1 = fiberResult1.jobID
    val mpoCableId1 = fiberResult1.cableID
    val mpoFiberId1 = fiberResult1.fiberID
    val mpoTraceId1 = fiberResult1.traceID
    val mpoSize1 = fiberResult1.mpoSize
    // An mpoSize of 0 means the file is not part of an MPO measurement, so it opens on its own.
    return if (mpoSize1 == 0) {
      FileDocument(node1.locator)
    } else {
      val sisterDocuments = arrayOfNulls<Document>(mpoSize1)
      // Collect the scope files in the same folder that belong to the same MPO measurement
      node0.children
          .forEach {
            // Every scope file in the folder is read and parsed, node1 included, so it also fills
            // its own slot.
            if (it.name.mimeType == ReportFileTypes.scopeFileType) {
              val content0 = getContents(it)
              val fiberResult0 = FiberAnalyser.getFiberResultFromFile(content0)
              if ((mpoId1 == fiberResult0.jobID)
                  && (mpoCableId1 == fiberResult0.cableID)
                  && (mpoFiberId1 == fiberResult0.fiberID)
                  && (mpoTraceId1 == fiberResult0.traceID)
                  && (mpoSize1 == fiberResult0.mpoSize)) {
                // The index is 1-based, so index 1 fills slot 0; slots with no matching file stay
                // null.
                sisterDocuments[fiberResult0.index - 1] = FileDocument(it.locator)
              }
            }
          }
      // The selected position is node1's own slot in sisterDocuments, again converted from
      // 1-based.
      FolderDocument(sisterDocuments, node0.locator, (fiberResult1.index - 1))
    }
  }

  private fun startAsyncContentStreaming(nodeViewModel : FileSystemNodeModel) {
    val node1 = nodeViewModel.node
    if (node1 == null) return
    // Runs off the main thread, so results are sent with postValue; any exception becomes an error
    // message instead of a document.
    viewModelScope.launch(Dispatchers.IO) {
      try {
        val content1 = getContents(node1)
        if(node1.name.mimeType == ReportFileTypes.scopeFileType) {
          val mpoDocument = getAldarexDocument(node1.parent,node1,content1)
          messages.postValue(mpoDocument)
        }
        else
          messages.postValue(ReportDocument(node1.locator))
      }
      catch (x: Exception) {
        message.postValue(x.message)
      }
    }
  }

  override fun openFile(nodeViewModel : FileSystemNodeModel) {
    startAsyncContentStreaming(nodeViewModel)
  }

}
