/*
 * Runs a fiber-scope measurement screen. It opens a capture session over USB, through a router or
 * over WiFi, turns the scope's callbacks into LiveData and events for the UI, and saves analysed
 * results as JPEG files. All connection paths share the single ScopeLifecycle held in capture, and
 * all of them report through the one callback object. Multi-fiber connectors keep one result slot
 * per fiber in configAndResults, sized from the analyser's fiber configuration, while single-fiber
 * results live in fiberResult. Saving runs on the IO dispatcher, records each written file in the
 * measurement history and advances the file-name counter.
 */
package app.aldarex

import android.content.Context
import android.hardware.usb.UsbDevice
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.fiber.net.RouterScope
import app.files.ReportFileTypes
import app.files.UniqueFileNamer
import app.prefs.AppSettings
import app.galvidex.ScopeCallback
import app.galvidex.ScopeLifecycle
import app.galvidex.GalviDex
import app.galvidex.WifiScope
import base.BaseViewModel
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberCount
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import events.EventSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import locator.Locator
import usb.DeviceFilter
import usb.UsbMonitor
import vfs.Name
import vfs.ServiceRegistry
import java.io.ByteArrayInputStream

/**
 * Owns the capture session and the USB monitor, and onCleared releases both.
 */
class AldarexMeasureViewModel(
    private val appContext: Context,
    private val settings: AppSettings,
    private val services: ServiceRegistry
) : BaseViewModel() {

    // Device capture state
    private var capture: ScopeLifecycle? = null
    /**
     * Set true by each connect path and by a USB connect, and cleared again by onConnected or
     * onDisconnected.
     */
    val connecting = MutableLiveData(false)
    val running = MutableLiveData(false)
    /**
     * True while the scope is stopped (paused): onStop sets it and onStart clears it.
     */
    val paused = MutableLiveData(false)

    // Freeze state
    val freezeRequested = EventSource<Boolean>()
    /**
     * Posted true when a running multi-fiber capture is stopped while isFrozen is false.
     */
    val mpoDialogRequested = EventSource<Boolean>()
    /**
     * Backing field for isFrozen, which onCapture reads to choose between asking for the MPO
     * dialog and posting a freeze request.
     */
    private var frozen = false

    // Analysis state
    val ready = MutableLiveData(true)
    val connectorType = MutableLiveData<ConnectorType>()
    val tipType = MutableLiveData<FiberResult.TipType>()
    val fiberConfiguration = MutableLiveData<FiberCount>()
    val autoCentering = MutableLiveData(false)
    val fiberResult = MutableLiveData<FiberResult?>()
    /**
     * Holds the fiber configuration with one MultiResultItem per fiber (config.count slots). It is
     * null for single-fiber connectors and after a disconnect.
     */
    val configAndResults = MutableLiveData<Pair<FiberCount, MutableList<MultiResultItem>>?>()

    // Auto-freeze timer
    @Volatile private var freezeStartMillis = 0L
    @Volatile private var lastFrameMillis = 0L
    /**
     * A conclusion must last longer than this many milliseconds before shouldAutoFreeze stops
     * capture.
     */
    private val freezeTimeoutMillis = 1000L

    // Battery status and save
    val batteryStatus = MutableLiveData<Pair<Boolean, Int>?>()
    val defaultFileName = MutableLiveData<String>()

    // Analysis name
    val analysisName = MutableLiveData<String>()

    private val callback = object : ScopeCallback {
        override fun onConnected() {
            connecting.postValue(false)
            val fc = FiberAnalyser.getFiberConfiguration()
            val items = createResultSlots(fc)
            // A new connection rebuilds the slots empty, so any results kept from an earlier
            // session are dropped.
            configAndResults.value = fc to items
            fiberResult.value = null
            running.value = true
            batteryStatus.value = null
        }

        override fun onDisconnected(message: String?) {
            // Only a non-null disconnect message is forwarded to the inherited message LiveData.
            if (message != null) this@AldarexMeasureViewModel.message.postValue(message)
            connecting.postValue(false)
            running.postValue(false)
            fiberResult.postValue(null)
            configAndResults.postValue(null)
        }

        // Toggles between live view and frozen view
        override fun onCapture() {
            // Trace: if paused, a frozen multi-fiber view posts freezeRequested and anything else
            // restarts capture. If running, capture stops, and a multi-fiber view that is not
            // frozen also asks for the MPO dialog.
            val multi = connectorType.value?.isMultiFiber == true
            // paused is set only by onStart and onStop, so this reads the state the scope last
            // reported: true means stopped.
            if (paused.value == true) {
                // The open MPO dialog takes the freeze request and its result restarts capture.
                if (multi && isFrozen) freezeRequested.postValue(true) else startCapture()
            } else {
                stopCapture()
                if (multi && !isFrozen) mpoDialogRequested.postValue(true)
            }
        }

        override fun onResult(fr: FiberResult) {
            fiberResult.value = fr
            // Auto-freeze only asks the scope to stop, and the scope's later onStop resets the
            // timer and sets paused.
            if (shouldAutoFreeze(fr)) stopCapture()
        }

        override fun onStop() {
            // Clearing the timer here makes the next run time its PASS/FAIL streak from scratch.
            resetFreezeTimer()
            paused.value = true
        }

        override fun onBatteryStatus(state: Pair<Boolean, Int>) {
            batteryStatus.value = state
        }

        override fun onStart() {
            paused.value = false
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs before usbMonitor is
     * created and started.
     */
    init {
        connecting.value = false
        running.value = false
    }

    // USB monitor for a directly attached scope
    private val usbMonitor = UsbMonitor(appContext, object : UsbMonitor.Listener {
        // Reached after permission is granted. It wraps the opened device in a session, stores it
        // in capture and connects.
        override fun onConnect(device: UsbDevice, ctrlBlock: UsbMonitor.CtrlBlock, createNew: Boolean) {
            connecting.postValue(true)
            capture = GalviDex(device, ctrlBlock, appContext, viewModelScope, callback).also {
                it.connect()
            }
        }
        override fun onDetach(device: UsbDevice) {}
        // Releases the session but keeps the reference, so startCapture and stopCapture still
        // reach it.
        override fun onDisconnect(device: UsbDevice, ctrlBlock: UsbMonitor.CtrlBlock) { capture?.release() }
        override fun onCancel() {}
        override fun onAttach(device: UsbDevice) {}
    }).apply {
        // The XML filter limits which devices findDevice and the listener see, and start begins
        // monitoring as soon as the view model is built.
        setDeviceFilter(DeviceFilter.fromXml(appContext, R.xml.device_filter_aldarex))
        start()
    }

    var isFrozen: Boolean
        get() = frozen
        set(value) { frozen = value }

    // --- Device capture ---

    /** Requests USB permission for an attached scope; the connection is made once it is granted */
    fun requestUsbPermission() {
        // Does nothing while a session is running or when no matching device is attached.
        if (running.value == true) return
        val device = usbMonitor.findDevice() ?: return
        usbMonitor.requestPermission(device)
    }

    /** Starts capture through the router connection */
    fun startDeviceCapture() {
        // Each connect path follows the same pattern: refuse while running, flag connecting, then
        // connect and store the new session in capture.
        if (running.value == true) return
        connecting.postValue(true)
        val wrapper = RouterScope(appContext, viewModelScope, callback)
        wrapper.connect()
        capture = wrapper
    }

    /** Starts WiFi capture without a specific SSID */
    fun startWifiCapture() {
        if (running.value == true) return
        connecting.postValue(true)
        // A null SSID leaves the choice of network to WifiScope.
        val wrapper = WifiScope(null, appContext, viewModelScope, callback)
        wrapper.connect()
        capture = wrapper
    }

    /** Starts WiFi capture to a specific SSID */
    fun connectWifi(ssid: String) {
        if (running.value == true) return
        connecting.postValue(true)
        val wrapper = WifiScope(ssid, appContext, viewModelScope, callback)
        wrapper.connect()
        capture = wrapper
    }

    fun startCapture() {
        // Does nothing when no session has been created.
        capture?.start()
    }

    fun stopCapture() {
        capture?.stop()
    }

    /** Cancel active measurement/connection */
    fun cancelMeasurement() {
        // Clears running at once instead of waiting for onDisconnected, and also drops any
        // auto-freeze timing in progress.
        running.postValue(false)
        capture?.release()
        resetFreezeTimer()
    }

    // --- Analysis ---

    fun refreshAnalysisState() {
        // Reloads connector, tip and analysis settings from the analyser, typically after they
        // were changed elsewhere, and recomputes the default file name.
        connectorType.value = FiberAnalyser.getConnectorType()
        val multi = FiberAnalyser.getConnectorType().isMultiFiber
        if (multi) {
            tipType.value = FiberAnalyser.getTipType()
            val fc = FiberAnalyser.getFiberConfiguration()
            val oldItems = configAndResults.value?.second
            val newItems = createResultSlots(fc)
            val result = fc to newItems
            // Keep the results that still fit into the new configuration
            oldItems?.forEachIndexed { index, item ->
                if (newItems.size > index) newItems[index] = item
            }
            configAndResults.value = result
            fiberConfiguration.value = fc
            // Auto-centering is always reported off for multi-fiber connectors.
            autoCentering.value = false
        } else {
            tipType.value = FiberAnalyser.getTipType()
            autoCentering.value = FiberAnalyser.isAutoCentering()
            configAndResults.value = null
        }
        analysisName.value = FiberAnalyser.getAnalysisParam().shortName
        defaultFileName.value = buildDefaultFileName()
    }

    /**
     * index must be below the slot count, otherwise the list throws IndexOutOfBoundsException. It
     * does nothing when there are no slots.
     */
    fun updateResultAt(fr: FiberResult, index: Int) {
        val config = configAndResults.value ?: return
        val items = config.second ?: return
        items[index] = MultiResultItem(fr)
        // The list was changed in place, so the same value is set again to notify observers.
        configAndResults.value = configAndResults.value
    }

    // --- Document file ---

    fun resolveDocumentFile(uriString: String): DocumentFile? {
        // Turns a bad URI string into null instead of an exception.
        return try {
            DocumentFile.fromTreeUri(appContext, Uri.parse(uriString))
        } catch (e: Exception) { null }
    }

    /**
     * Stores the chosen folder as the local path, clears measPath and makes the folder the local
     * file service's root.
     */
    fun persistDocumentFile(documentFile: DocumentFile) {
        val fs = services.getService("com-optixsoft-filesystem-local")
        settings.serverSettings.localPath = documentFile.uri.toString()
        settings.measurementSettings.measPath = ""
        fs.setRootFolder(documentFile)
    }

    /**
     * Returns true if the local service already has a node provider. Otherwise it tries the stored
     * path and attaches it as root only if that folder still exists.
     */
    fun hasSavedLocation(): Boolean {
        val fs = services.getService("com-optixsoft-filesystem-local")
        if (fs.nodeProvider != null) return true
        val pending = resolveDocumentFile(settings.serverSettings.localPath)
        return if (pending?.exists() == true) {
            fs.setRootFolder(pending)
            true
        } else false
    }

    // --- Save ---

    fun saveResultsToFile(fileName: String, url: String) {
        val measurementSettings = settings.measurementSettings
        viewModelScope.launch(Dispatchers.IO) {
            try {
                state.postValue(true to "Save result to file. Please wait")
                val locator = Locator.parse(url)
                val destination = if (locator != null) {
                    services.getService(locator.namespace).nodeProvider.findNode(locator)
                } else {
                    services.getService("com-optixsoft-filesystem-local").nodeProvider.root
                }
                // Multi-fiber saves create a folder named fileName and write one file per filled
                // slot. Example: with slots 0 and 2 filled, fillResultMetadata gives them index 1
                // and 3, which produces result1 and result3.
                if (connectorType.value!!.isMultiFiber) {
                    val folder = destination.createFolder(fileName)
                    val items = configAndResults.value?.second
                    items?.forEachIndexed { index, item ->
                        item.fiberResult?.let {
                            fillResultMetadata(it, items.size, index + 1)
                            val bytes = ResultImageExporter.exportJpeg(it, appContext)
                            val input = ByteArrayInputStream(bytes)
                            val fileNode = folder.createFile(
                                Name("result${it.index}", ReportFileTypes.scopeFileType),
                                UniqueFileNamer(),
                                input
                            )
                            // The list is assigned back so that the settings property setter
                            // receives the added entry.
                            val history = measurementSettings.measHistory
                            history.add(fileNode.locator.toStringWithIds())
                            measurementSettings.measHistory = history
                        }
                    }
                } else {
                    fiberResult.value?.let {
                        fillResultMetadata(it)
                        val bytes = ResultImageExporter.exportJpeg(it, appContext)
                        val input = ByteArrayInputStream(bytes)
                        val fileNode = destination.createFile(
                            Name(fileName, ReportFileTypes.scopeFileType),
                            UniqueFileNamer(),
                            input
                        )
                        val history = measurementSettings.measHistory
                        history.add(fileNode.locator.toStringWithIds())
                        measurementSettings.measHistory = history
                    }
                }
                // The counter advances after any pass that throws no exception, even one where no
                // result was present to write.
                settings.measurementSettings.nameNumber =
                    settings.measurementSettings.nameNumber + 1
                defaultFileName.postValue(buildDefaultFileName())
                message.postValue("Saved result successfully")
            } catch (e: Exception) {
                // Every exception is reported with the same generic message.
                message.postValue("Error saved result!")
            } finally {
                // Runs on success and on failure, so the wait state is always cleared.
                state.postValue(false to "")
            }
        }.start()
    }

    /**
     * Discards every stored multi-fiber result and builds fresh empty slots for the current
     * configuration.
     */
    fun resetResultSlots() {
        val fc = FiberAnalyser.getFiberConfiguration()
        configAndResults.value = fc to createResultSlots(fc)
    }

    override fun onCleared() {
        super.onCleared()
        usbMonitor.stop()
        capture?.release()
    }

    // --- Private helpers ---

    private fun buildDefaultFileName(): String {
        val s = settings.measurementSettings
        // Example: prefix "Meas", numbering on with counter 5 and date on gives "Meas_5_(DATE)".
        // The date placeholder stays literal here.
        val num = if (s.isNameNumberEnable) "_${s.nameNumber}" else ""
        val date = if (s.isNameDateEnable) "_(DATE)" else ""
        return "${s.namePrefix}$num$date"
    }

    private fun createResultSlots(config: FiberCount): MutableList<MultiResultItem> {
        // A configuration count of 0 gives an empty list.
        return MutableList(config.count) { MultiResultItem() }
    }

    /**
     * Copies the report fields from the measurement settings onto the result before export.
     */
    private fun fillResultMetadata(
        fr: FiberResult,
        total: Int = 0,
        position: Int = 0
    ) {
        val s = settings.measurementSettings
        fr.jobID = s.jobId
        fr.cableID = s.cableId
        fr.fiberID = s.fiberId
        fr.traceID = s.testId
        fr.company = s.company
        fr.customer = s.customer
        fr.operatorA = s.operatorA
        fr.operatorB = s.operatorB
        fr.comments = s.comments
        fr.locationA = s.locationA
        fr.locationB = s.locationB
        fr.directionAB = s.isDirectionAB
        fr.connectorID = s.connectorId
        // Single-fiber saves keep the defaults, so mpoSize and index stay 0. Multi-fiber saves
        // pass the slot total and a 1-based position.
        fr.mpoSize = total
        fr.index = position
    }

    // Freezes once a PASS/FAIL conclusion has lasted longer than the timeout
    private fun shouldAutoFreeze(fr: FiberResult): Boolean {
        // When auto-freeze is off or the conclusion is neither PASS nor FAIL, any streak is
        // cleared.
        if (!FiberAnalyser.isAutoFreeze() ||
            (FiberResult.Conclusion.PASS != fr.getConclusion() &&
                FiberResult.Conclusion.FAIL != fr.getConclusion())
        ) {
            resetFreezeTimer()
            return false
        }
        val start = freezeStartMillis
        val current = System.currentTimeMillis()
        // The first qualifying frame only starts the timer. Example: a streak starting at 10000 ms
        // freezes on a frame at 11001 ms, because 1001 > 1000.
        if (start == 0L) { freezeStartMillis = current; return false }
        lastFrameMillis = current
        return if (lastFrameMillis - freezeStartMillis > freezeTimeoutMillis) {
            resetFreezeTimer(); true
        } else false
    }

    /**
     * Zero in both fields is the idle state that shouldAutoFreeze checks for.
     */
    private fun resetFreezeTimer() { freezeStartMillis = 0L; lastFrameMillis = 0L }
}
