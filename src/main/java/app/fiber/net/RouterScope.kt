/*
 * Runs one router connection on IO coroutines and reports to ScopeCallback on the main thread.
 * connect opens the socket, reads and parses the info reply, sends a code for versions above 4,
 * initialises the analyser and then calls start. start loops, fetching and analysing frames and
 * sending each conclusion with the next request, until stop or a bad frame clears running. The
 * socket, router info, running and headerEnabled are shared across these coroutines and reset by
 * closeConnection.
 */
package app.fiber.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import app.galvidex.ScopeCallback
import app.galvidex.ScopeLifecycle
import frame.FrameDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.Socket

class RouterScope(
    private val context: Context,
    private val scope: CoroutineScope,
    private val scopeCallback: ScopeCallback
) : ScopeLifecycle {

    /**
     * Applied as soTimeout in milliseconds (12 * 1000 = 12000), so a stalled read throws and the
     * surrounding catch closes the connection.
     */
    private val timeoutSeconds = 12

    private var socket: Socket? = null
    private var routerInfo: RouterInfo? = null

    /**
     * Written on IO coroutines and read by the start and stop guards on the main thread; clearing
     * it ends the frame loop in start.
     */
    @Volatile
    private var running = false

    /**
     * True only for a version above 0; it decides the ping in stop, the pending-data check in
     * start and the header flag passed to readResponse.
     */
    @Volatile
    private var headerEnabled = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun connect() {
        scope.launch(Dispatchers.IO) {
            try {
                socket = null

                // The "router_address" setting (host:port) points at another router; default 192.168.1.1:8000.
                val (host, port) = PreferenceManager.getDefaultSharedPreferences(context).getString("router_address", "192.168.1.1:8000")!!.split(":")
                val newSocket = Socket(host, port.toInt()).also { connectedSocket ->
                    socket = connectedSocket
                    connectedSocket.soTimeout = timeoutSeconds * 1000
                }

                val infoBuffer = FiberSocketProtocol.sendCommandAndRead(newSocket)
                val parsedRouterInfo = RouterInfo.parse(infoBuffer, infoBuffer.size)
                    ?: throw IOException("Device not found")

                routerInfo = parsedRouterInfo
                headerEnabled = parsedRouterInfo.version > 0

                // Example: version 5 gets the code sent here and an ack wait in start after
                // stopping; version 3 gets neither but still uses headers.
                if (parsedRouterInfo.version > 4) {
                    FiberSocketProtocol.sendCode(newSocket, parsedRouterInfo.version)
                }

                delay(2000)
                FiberAnalyser.initAnalyser(parsedRouterInfo.profile)

                mainHandler.post {
                    scopeCallback.onConnected()
                    start()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                headerEnabled = false
                closeConnection(context.getString(R.string.connection_error))
            }
        }
    }

    override fun release() {
        scope.launch(Dispatchers.IO) {
            closeConnection(null)
        }
    }

    /**
     * Posts onDisconnected first, even when there is no socket. If frames are streaming it sends a
     * ping before the ack. The socket is closed in finally whatever the sends do, and the fields
     * are reset only when a socket existed.
     */
    private fun closeConnection(reason: String?) {
        mainHandler.post { scopeCallback.onDisconnected(reason) }

        val activeSocket = socket ?: return
        try {
            if (running) {
                FiberSocketProtocol.sendPing(activeSocket)
                running = false
            }
            FiberSocketProtocol.sendAck(activeSocket)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            closeSocket(activeSocket)
        }
        socket = null
        routerInfo = null
        running = false
        headerEnabled = false
    }

    private fun closeSocket(target: Socket) {
        try {
            target.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(IOException::class)
    private fun fetchFrame(conclusion: FiberResult.Conclusion?): ByteArray? {
        try {
            val activeSocket = socket ?: return null
            val profile = routerInfo?.profile ?: return null

            // 640-wide frames carry one byte per pixel; other sizes two bytes per pixel plus one extra byte
            val isImage640 = profile.imageSize.first == 640
            val responseLength = profile.imageSize.first * profile.imageSize.second * if (isImage640) 1 else 2

            val responseBytes = FiberSocketProtocol.readResponse(
                activeSocket,
                headerEnabled,
                FiberSocketProtocol.resultCode(conclusion),
                responseLength
            )

            val requiredLength = if (isImage640) responseLength else responseLength + 1
            if (responseBytes.size != requiredLength) {
                return null
            }

            return if (isImage640) {
                FrameDecoder.decodeOneBytePerPixel(responseBytes, responseLength)
            } else {
                FrameDecoder.decodeTwoBytesPerPixel(responseBytes, responseLength)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    override fun start() {
        if (running) return

        scope.launch(Dispatchers.IO) {
            try {
                val activeSocket = socket ?: return@launch
                val info = routerInfo ?: return@launch

                if (headerEnabled) {
                    FiberSocketProtocol.hasPendingData(activeSocket)
                }

                running = true
                mainHandler.post { scopeCallback.onStart() }
                // Sent with the next request; null for the first frame of each run.
                var lastConclusion: FiberResult.Conclusion? = null

                // A null frame posts stop() and waits for that coroutine to clear running, so no
                // frame request goes out beside its ping.
                while (running) {
                    val frame = fetchFrame(lastConclusion)

                    if (frame != null) {
                        val resultData = FiberAnalyser.analyseARGB(frame, info.profile)
                        lastConclusion = resultData.getConclusion()

                        mainHandler.post {
                            scopeCallback.onResult(resultData)
                        }
                    } else {
                        mainHandler.post { stop() }
                        while (running) delay(10)
                    }
                }

                // After stopping, a router with a version above 4 is polled for an ack, and start
                // is posted when one arrives; the loop ends once the new start coroutine sets
                // running.
                if (info.version > 4) {
                    while (!running) {
                        val hasAck = FiberSocketProtocol.tryReadAck(activeSocket)
                        if (hasAck) {
                            mainHandler.post { start() }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                closeConnection(null)
            }
        }
    }

    override fun stop() {
        if (!running) return

        // Clearing running after the ping ends the frame loop in start and releases its wait after
        // a null frame.
        scope.launch(Dispatchers.IO) {
            try {
                val activeSocket = socket ?: return@launch
                if (headerEnabled) {
                    FiberSocketProtocol.sendPing(activeSocket)
                }

                running = false
                mainHandler.post { scopeCallback.onStop() }
            } catch (e: Exception) {
                e.printStackTrace()
                closeConnection(null)
            }
        }
    }
}
