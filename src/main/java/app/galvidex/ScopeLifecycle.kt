package app.galvidex

/**
 * In GalviDex, release() calls stop() first, and start() calls release() when the camera is
 * closed.
 */
interface ScopeLifecycle {
    fun release()
    fun connect()
    fun start()
    fun stop()
}
