package app.galvidex

import com.selnovio.fiberanalyser.FiberResult

interface ScopeCallback {
    fun onStart()
    fun onBatteryStatus(status: Pair<Boolean, Int>)
    fun onConnected()
    fun onStop()
    /**
     * GalviDex.release() passes null here, so null marks a release rather than a failure.
     */
    fun onDisconnected(message: String?)
    fun onCapture()
    fun onResult(result: FiberResult)
}
