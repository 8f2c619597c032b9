/*
 * Drives a scope over an RTSP client. connect() runs on a status thread: it checks the link and
 * initialises the analyser, then starts the stream and polls the button and battery until
 * disconnected. Stream frames go to a compute thread for analysis, and results are posted to the
 * main looper, like every other scopeCallback event. disconnect() stops the client, closes the
 * three thread contexts, and disposes of the client a second later.
 */
package app.galvidex

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.potterhsu.rtsplibrary.NativeCallback
import com.potterhsu.rtsplibrary.RtspClient
import com.selnovio.fiberanalyser.DeviceProfile
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberscopeapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class WifiScope(private val ssid: String?, private val context: Context, private val viewModelScope: CoroutineScope,
					private val scopeCallback: ScopeCallback): ScopeLifecycle {

	private val statusThread = newSingleThreadContext("WifiScopeStatus")
	private val streamThread = newSingleThreadContext("WifiScopePlayStream")
	private val computeThread = newSingleThreadContext("WifiScopeCompute")

	private val handler = Handler(Looper.getMainLooper())
	private var analysing = false
	private var connected = false
	private val refreshInterval = 3000 // millis
	private var lastUpdate: Long = 0
	private val profile = DeviceProfile.findDi3000()

	private val frameCallback = object: NativeCallback() {
		override fun onFrame(frame: ByteArray?, width: Int, height: Int, channels: Int) {
			if (frame == null) return
			// The flag drops frames that arrive while an analysis is running, so frames never
			// queue behind a slow analysis.
			if (analysing == false) {
				analysing = true
				viewModelScope.launch(computeThread) {
					val result = FiberAnalyser.analyseRGB(frame, profile)
					analysing = false
					handler.post {
						scopeCallback.onResult(result)
					}
				}
			}
		}
	}

	private val rtspClient = RtspClient(context, frameCallback)

	/**
	 * Clearing connected ends the polling loop in connect(); dispose is delayed one second and
	 * comes after stop.
	 */
	private fun disconnect(message: String?) {
		handler.post {
			scopeCallback.onDisconnected(message)
		}
		connected = false
		rtspClient.stop()
		// This scope is done: its threads end once their work has run.
		statusThread.close(); streamThread.close(); computeThread.close()
		viewModelScope.launch {
			delay(1000)
			rtspClient.dispose()
		}
	}

	override fun release() {
		disconnect(null)
	}

	override fun connect() {
		viewModelScope.launch(statusThread) {
			// With a null ssid the connection step is skipped, and the button query below alone
			// decides whether the device answers.
			if (ssid != null) {
				val result = rtspClient.connection(ssid)
				if (result.first == false) {
					handler.post {
						disconnect(result.second)
					}
					return@launch
				}
			}
			try {
				// The first button read acts as a liveness check: any exception is treated as a
				// connection error.
				rtspClient.isPressedButton()
			} catch (e: Exception) {
				handler.post {
					disconnect(context.getString(R.string.connection_error))
				}
				return@launch
			}
			connected = true
			FiberAnalyser.initAnalyser(profile)
			handler.post {
				scopeCallback.onConnected()
				start()
			}
			lastUpdate = 0
			var wasPressed = 0
			while (connected) {
				try {
					// poll the button every 50 ms
					delay(50)
					val pressed = if (rtspClient.isPressedButton()) 1 else 0
					// onCapture fires only on a 0-to-1 change, so holding the button down gives
					// one capture.
					if (pressed == 1 && wasPressed == 0) {
						handler.post { scopeCallback.onCapture() }
					}
					wasPressed = pressed
					// A lastUpdate of 0 forces a battery read on the first pass. After that, a
					// read happens once more than 3000 ms have passed, for example at 3050 ms.
					if (System.currentTimeMillis() - lastUpdate > refreshInterval || lastUpdate == 0L) {
						val status = rtspClient.getBatteryStatus()
						handler.post { scopeCallback.onBatteryStatus(status) }
						lastUpdate = System.currentTimeMillis()
					}
				} catch (e: Exception) {
					disconnect(context.getString(R.string.connection_error))
				}
			}
		}
	}

	override fun start() {
		viewModelScope.launch(streamThread) {
			handler.post {
				scopeCallback.onStart()
			}
			val result = rtspClient.playStream()
			// A false first element ends the scope, passing the second element as the message.
			if (result.first == false) {
				disconnect(result.second)
			}
		}
	}

	/**
	 * Unlike disconnect, this calls onStop directly on the caller's thread and leaves the
	 * connection and polling running.
	 */
	override fun stop() {
		rtspClient.stop()
		scopeCallback.onStop()
	}

}
