/*
 * Connects a USB fiber scope and streams analysed frames to a ScopeCallback. connect() reads the
 * vendor and product IDs through the control block, looks up a DeviceProfile, opens the UVC camera
 * on an IO thread and, on success, initialises the analyser and starts preview. Each preview frame
 * is copied, analysed with that profile, and the result is posted to the main thread. Alongside,
 * an IO coroutine polls an interrupt endpoint for capture-button presses until the camera reports
 * closed. connect() must run before start(), because frames read the lateinit scopeInfo it
 * assigns.
 */
package app.galvidex

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Handler
import android.os.Looper
import com.selnovio.fiberanalyser.DeviceProfile
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.aldarex.IFrameCallback
import com.selnovio.aldarex.usb.UVCCamera
import com.selnovio.aldarex.usb.UvcCameraHolder
import com.selnovio.fiberscopeapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import usb.UsbMonitor.CtrlBlock
import java.nio.ByteBuffer

internal class GalviDex(
    private val device: UsbDevice,
    private val ctrlBlock: CtrlBlock,
    private val context: Context,
    private val viewModelScope: CoroutineScope,
    private val scopeCallback: ScopeCallback
) : ScopeLifecycle {
    /**
     * Assigned by the button-polling coroutine; release() closes it.
     */
    var connection: UsbDeviceConnection? = null
    var usbInterface: UsbInterface? = null
    var endpoint: UsbEndpoint? = null
    private lateinit var scopeInfo: DeviceProfile
    private val cameraControl = UvcCameraHolder()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val frameCallback = IFrameCallback { byteBuffer ->
        byteBuffer?.let {
            // Copying moves the buffer's position to its end and gives the analyser a ByteArray.
            val buffer = ByteArray(it.remaining())
            it.get(buffer)
            val result = FiberAnalyser.analyseARGB(buffer, scopeInfo)
            // Analysis runs on the frame callback's thread; only delivery moves to the main
            // thread.
            mainHandler.post { postResult(result) }
        }
    }

    private fun postResult(result: FiberResult) {
        scopeCallback.onResult(result)
    }

    override fun release() {
        stop()
        // These calls do nothing when polling never opened a connection.
        connection?.releaseInterface(usbInterface)
        connection?.close()
        connection = null
        cameraControl.closeCamera()
        scopeCallback.onDisconnected(null)
    }

    override fun connect() {
        Timber.d("onUsbConnect: start usb Connect")
        val vendorId = UVCCamera.getVendorId(ctrlBlock)
        Timber.d("onUsbConnect: vendorId=$vendorId")
        val productId = UVCCamera.getProductId(ctrlBlock)
        Timber.d("onUsbConnect: productId=$productId")
        scopeInfo = DeviceProfile.findByVendorProduct(vendorId, productId)
        // An UNKNOWN vendor means no matching profile, so failure is reported without opening the
        // camera.
        if (scopeInfo.deviceVendor == FiberResult.AldarexType.UNKNOWN) {
            scopeCallback.onDisconnected(context.getString(R.string.connection_error))
        } else viewModelScope.launch {
            val success = withContext(Dispatchers.IO) {
                cameraControl.openCamera(ctrlBlock, scopeInfo.imageSize)
            }
            // Every endpoint of every interface is checked, so when several interrupt endpoints
            // exist the last one found is kept.
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                for (j in 0 until usbInterface.endpointCount) {
                    val ep = usbInterface.getEndpoint(j)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        this@GalviDex.usbInterface = usbInterface
                        endpoint = ep
                    }
                }
            }
            // Polls the interrupt endpoint for presses of the scope's capture button
            if (usbInterface != null && endpoint != null) launch(Dispatchers.IO) {
                // Four bytes per poll; byte 3 equal to 0x01 is taken as a button press.
                val usbBuffer = ByteBuffer.allocate(4)
                connection =
                    (context.getSystemService(Context.USB_SERVICE) as UsbManager)
                        .openDevice(device)
                connection?.claimInterface(usbInterface, true)
                // The coroutine ends here when openDevice returns null.
                if (connection == null) return@launch
                val usbRequest = UsbRequest()
                usbRequest.initialize(connection, endpoint)
                // If the camera failed to open, or release() closed it meanwhile, polling ends
                // before the loop starts, and the request and the connection are closed.
                if (!cameraControl.isOpen()) {
                    usbRequest.close()
                    connection?.close()
                    return@launch
                }
                // Polls run about 100 ms apart, giving at most roughly ten per second.
                delay(100)
                while (true) {
                    usbRequest.queue(usbBuffer, 4)
                    // requestWait blocks until some queued request completes; only a completion of
                    // this request is read as button data.
                    if (connection?.requestWait() === usbRequest) {
                        if (usbBuffer.array()[3] == 0x01.toByte()) withContext(Dispatchers.Main) {
                            scopeCallback.onCapture()
                        }
                    }
                    if (!cameraControl.isOpen()) break
                    delay(100)
                }
                // The connection stays open here, for release() to close.
                usbRequest.close()
            }
            // launch returns at once, so this runs while button polling starts on an IO thread.
            if (success) {
                // The analyser is set up with the profile before preview starts, so the first
                // frames use it.
                FiberAnalyser.initAnalyser(scopeInfo)
                scopeCallback.onConnected()
                start()
            } else scopeCallback.onDisconnected(context.getString(R.string.connection_error))
        }
    }

    override fun start() {
        // Starting with a closed camera falls back to release(), which reports
        // onDisconnected(null).
        if (cameraControl.isOpen()) {
            cameraControl.startPreview(frameCallback)
            scopeCallback.onStart()
        } else {
            release()
        }
    }

    override fun stop() {
        // The camera stays open, so start() can resume preview.
        cameraControl.stopPreview()
        scopeCallback.onStop()
    }
}
