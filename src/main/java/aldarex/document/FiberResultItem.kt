package aldarex.document

import com.selnovio.fiberanalyser.FiberResult

/**
 * One row of the document screen: the file's label, its analysis result (null for a slot with no
 * file) and whether it is the row shown in detail.
 */
data class FiberResultItem(val label: String, val result: FiberResult?, var selected: Boolean = false)
