package app.files

import vfs.MimeType

/**
 * MimeTypes for scope and report files.
 */
object ReportFileTypes {
    /**
     * Both use the application type with an x- subtype, the MIME convention for unregistered
     * types.
     */
    val scopeFileType = MimeType("application", "x-com-selnovio-scope-file")
    val reportFileType = MimeType("application", "x-com-selnovio-report-file")
}
