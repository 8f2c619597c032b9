/*
 * Describes what a document screen opens: one scope file, a group of scope files, or a PDF report,
 * each pointing at its node through a Locator. name and path are derived from the locator on every
 * read and are never stored. mimeType gives the scope file type unless ReportDocument overrides
 * it. The whole object is Serializable and travels in extras, children included.
 */
package document

import app.files.ReportFileTypes
import locator.Locator
import vfs.MimeType
import java.io.Serializable

/**
 * What a document screen shows, addressed by the locator of its node. Documents travel in intent
 * extras and fragment arguments under "document".
 */
abstract class Document(val locator: Locator) : Serializable {

    val name: String
        get() = locator.nodeName()

    /**
     * The locator as text, as Locator.parse reads it.
     */
    val path: String
        get() = locator.toStringWithIds()

    open val mimeType: MimeType
        get() = ReportFileTypes.scopeFileType
}

/**
 * One scope file.
 */
class FileDocument(locator: Locator) : Document(locator)

/**
 * The scope files of one MPO group in their folder: children[i] is the file of fiber i + 1, or
 * null when the group has none; selectedIndex is the fiber that was opened.
 */
class FolderDocument(val children: Array<Document?>, locator: Locator, val selectedIndex: Int) :
    Document(locator)

/**
 * A PDF report.
 */
class ReportDocument(locator: Locator) : Document(locator) {

    val title: String
        get() = name

    override val mimeType: MimeType
        get() = ReportFileTypes.reportFileType
}
