package app.aldarex

import com.selnovio.fiberanalyser.FiberResult

/**
 * One slot of the MPO image group; fiberResult is null while no image has been added to it.
 */
data class MultiResultItem(
    val fiberResult: FiberResult? = null
)
