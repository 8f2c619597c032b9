/*
 * Runs a fiber-inspection measuring screen. It wires buttons and the toolbar to a shared
 * AldarexMeasureViewModel and observes that view model's LiveData to swap between the connect and
 * measure panels and to draw each FiberResult. Results from dialogs and from the barcode scanner
 * come back to onActivityResult and are told apart by request code. A scanned QR code becomes a
 * Wi-Fi name and password; WifiUtils switches Wi-Fi on and connects, and on success the SSID goes
 * to the view model. The save folder is chosen through a root-folder dialog and then a
 * document-tree picker; that grant is persisted and the folder is handed to the view model.
 */
package app.aldarex

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import base.BaseViewModelFragment
import app.dialog.AlertDialogFragment
import app.filesystem.ChooseRootFolderDialogFragment
import app.files.ViewIds

import com.google.zxing.integration.android.IntentIntegrator
import com.thanosfisherman.wifiutils.WifiUtils
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener
import com.selnovio.fiberanalyser.ConnectorType
import com.selnovio.fiberanalyser.FiberCount
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import com.selnovio.fiberscopeapp.ui.MainActivity
import com.selnovio.fiberscopeapp.ui.aldarex.measurement.QRCodeActivity

import navigation.Navigator

import timber.log.Timber

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Views are looked up through ViewIds on every access instead of being cached, so each handler
 * calls requireView, which throws once the view has been destroyed.
 */
class MeasureFragment : BaseViewModelFragment<AldarexMeasureViewModel>() {
    
    /**
     * These request codes tell apart the results that arrive in onActivityResult. SAVE, DELETE and
     * ROOT_FOLDER_DIALOG are attached to dialogs with setTargetFragment, and SCAN is given to the
     * barcode scanner.
     */
    companion object Factory {
        private const val REQUEST_CODE_SAVE = 402
        private const val REQUEST_CODE_DELETE = 411
        private const val REQUEST_CODE_ROOT_FOLDER_DIALOG = 412
        private const val REQUEST_CODE_SCAN = 800

        fun create() = MeasureFragment()
    }

    /**
     * sharedViewModel scopes the view model to the host activity, so it outlives this fragment and
     * is shared with any fragment of the same activity that requests it the same way.
     */
    override val viewModel: AldarexMeasureViewModel by sharedViewModel()
    /**
     * This is assigned in onViewCreated. handleMultiResults relies on that, which holds because
     * the observers are attached later, in onActivityCreated.
     */
    lateinit var multiResultsAdapter: ResultsAdapter
    
    /**
     * This is registered as a field initializer because activity-result launchers must be
     * registered before the fragment starts. It is launched after the root-folder dialog is
     * confirmed.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        onFileUriPicked(uri)
    }

    /**
     * This is non-null only while a connecting dialog exists. showConnectingDialog uses it to
     * avoid opening a second dialog, and dismissProgress clears it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Re-checks the location providers whenever they change while the screen is resumed, and shows
     * the location prompt only when both GPS and network location are off.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when {
                // A null action makes the left side null, and the == true comparison treats that
                // as no match.
                intent.action?.matches(Regex(LocationManager.PROVIDERS_CHANGED_ACTION)) == true -> {
                    requireView().findViewById<LinearLayout>(ViewIds.locationLayout).visibility =
                        if (!requireView().findViewById<LinearLayout>(ViewIds.locationLayout).context.isLocationEnabled()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_aldarex_measure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar menu must be inflated before handleConnectionState runs, because that method
        // looks up the save item in this menu.
        setupToolbar()

        requireView().findViewById<Button>(ViewIds.scanQrButton).setOnClickListener { onScanQrClick(it) }
        requireView().findViewById<Button>(ViewIds.connectButton).setOnClickListener { onConnectClick(it) }
        requireView().findViewById<Button>(ViewIds.cancelButton).setOnClickListener { onCancelClick(it) }
        requireView().findViewById<Button>(ViewIds.locationSettingsButton).setOnClickListener { onLocationSettingsClick(it) }

        requireView().findViewById<ImageView>(ViewIds.playPauseImage).setOnClickListener { onPlayPauseClick(it) }
        requireView().findViewById<ImageView>(ViewIds.saveMpoButton).setOnClickListener { onSaveMpoClick(it) }
        requireView().findViewById<ImageButton>(ViewIds.deleteResultsButton).setOnClickListener { onDeleteClick(it) }
        
        multiResultsAdapter = ResultsAdapter()
        requireView().findViewById<RecyclerView>(ViewIds.multiResultsList).adapter = multiResultsAdapter

        // tutorialLayout and manualLayout both open the analysis screen; supportLayout opens the
        // naming screen.
        requireView().findViewById<LinearLayout>(ViewIds.resultTableLayout).setOnClickListener { onResultTableClick(it) }
        requireView().findViewById<LinearLayout>(ViewIds.tutorialLayout).setOnClickListener { onAnalysisNameClick(it) }
        requireView().findViewById<LinearLayout>(ViewIds.manualLayout).setOnClickListener { onConnectorTypeClick(it) }
        requireView().findViewById<LinearLayout>(ViewIds.supportLayout).setOnClickListener { onFileNameClick(it) }
        requireView().findViewById<ImageView>(ViewIds.fiberImage).setOnClickListener { onFiberImageClick(it) }
    }

    fun setupToolbar() {
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setTitle(R.string.main_menu_aldarex)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_menu_white_24dp)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onMenuNavigationClick(it) }
        requireView().findViewById<Toolbar>(ViewIds.toolbar).inflateMenu(R.menu.menu_aldarex)
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setOnMenuItemClickListener { onToolbarMenuItemClick(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are attached again with each new view.
        viewModel.connecting.observe(viewLifecycleOwner, ::handleProgressVisibility)
        viewModel.running.observe(viewLifecycleOwner, ::handleConnectionState)
        viewModel.paused.observe(viewLifecycleOwner, ::handlePausedState)
        viewModel.fiberResult.observe(viewLifecycleOwner, ::handleAnalysisResult)
        viewModel.connectorType.observe(viewLifecycleOwner, ::handleConnectorType)
        viewModel.tipType.observe(viewLifecycleOwner, ::handleTipType)        
        viewModel.fiberConfiguration.observe(viewLifecycleOwner, ::handleFiberCount)
        viewModel.analysisName.observe(viewLifecycleOwner, ::showAnalysisName)        
        viewModel.configAndResults.observe(viewLifecycleOwner, ::handleMultiResults)
        viewModel.defaultFileName.observe(viewLifecycleOwner, ::showFileName)
        viewModel.batteryStatus.observe(viewLifecycleOwner, ::handleBatteryState)
        // Lets the view model open the MPO dialog through the same path the save button uses,
        // which also sets isFrozen.
        viewModel.mpoDialogRequested.observe(viewLifecycleOwner) {
            showMpoResultDialog()
        }

    }

    /**
     * Dispatches on the request code, and every branch ignores a result other than RESULT_OK.
     * Dialog answers arrive here because those dialogs were shown with setTargetFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Both extras must be present; if either the name or the path is missing, nothing is
            // saved and no message is shown.
            REQUEST_CODE_SAVE -> if (resultCode == Activity.RESULT_OK && data != null) {
                val fileName = data.getStringExtra(SaveImageDialogFragment.fileNameKey)
                val filePath = data.getStringExtra(SaveImageDialogFragment.filePathKey)

                if (fileName != null && filePath != null) {
                    viewModel.saveResultsToFile(fileName, filePath)
                }
            }

            REQUEST_CODE_SCAN -> if (resultCode == Activity.RESULT_OK) {
                // parseActivityResult reads the decoded QR text from the returned intent into
                // contents.
                val result = IntentIntegrator.parseActivityResult(resultCode, data)
                val resultWifiParams = parseQrResult(result.contents)

                if (resultWifiParams != null) {
                    // context is null once the fragment is detached, and in that case no
                    // connection is attempted.
                    context?.let { connectToWifi(it, resultWifiParams.first, resultWifiParams.second) }
                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.qr_code_not_correct),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            REQUEST_CODE_DELETE -> if (resultCode == Activity.RESULT_OK) {
                // Clears all stored multi-fiber result slots once the delete dialog returns
                // RESULT_OK.
                viewModel.resetResultSlots()
            }

            // The root-folder dialog was confirmed. The picker opens with a starting hint at the
            // Documents folder on primary storage, and the user may browse away from it.
            REQUEST_CODE_ROOT_FOLDER_DIALOG -> if (resultCode == Activity.RESULT_OK) {
                @Suppress("SpellCheckingInspection")
                fileChooserLauncher.launch(Uri.parse(
                    "content://com.android.externalstorage.documents" +
                            "/tree/primary%3ADocuments/document/primary%3ADocuments"
                ))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is registered in onCreate, so it survives the view being recreated. A result posted
        // under this key restarts capture after it was stopped for the MPO dialog.
        setFragmentResultListener("aldarex_save_mpo_result_key") { _, _ ->
            viewModel.startCapture()
        }
    }

    /**
     * enableWifi switches Wi-Fi on if needed and reports whether it ended up enabled. The
     * connection attempt continues in connectWhenEnabled.
     */
    private fun connectToWifi(context: Context, ssid: String, password: String) {
        WifiUtils.withContext(context.applicationContext)
            .enableWifi { isWifiEnabled ->
                connectWhenEnabled(context, ssid, this, password, isWifiEnabled)
            }
    }

    /**
     * The fragment is passed in explicitly so that the callback built here can reach the dialog
     * helpers and the view model.
     */
    private fun connectWhenEnabled(
        context: Context,
        ssid: String,
        fragment: MeasureFragment,
        password: String,
        isWifiEnabled: Boolean
    ) {
        if (isWifiEnabled) {
            val wifiInfo = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
            // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so the target name gets the
            // same quotes before the comparison. For an ssid of ABC, the compared text is "ABC"
            // with its quotes.
            val quotedSsid = """"$ssid""""

            // COMPLETED means the supplicant has finished associating and authenticating. In that
            // case no new connection is started and the view model is told directly.
            if (wifiInfo.supplicantState == SupplicantState.COMPLETED &&
                quotedSsid.contains(wifiInfo.ssid)) {
                // Already connected to this network.
                fragment.viewModel.connectWifi(ssid)
            } else {
                // The in-app connecting dialog is used only below Android 10, and
                // WifiConnectCallback dismisses it under the same version check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    fragment.showConnectingDialog()
                }

                // 10 seconds (or 25 from Android 10 on)
                val timeoutMS = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) 10000L else 25000L

                // The library reports the outcome to WifiConnectCallback, both on success and on
                // failure, including a timeout.
                WifiUtils.withContext(context.applicationContext)
                    .connectWith(ssid, password)
                    .setTimeout(timeoutMS)
                    .onConnectionResult(WifiConnectCallback(fragment, ssid, context))
                    .start()
            }
        } else {
            // Wi-Fi could not be enabled, so nothing else is tried.
            Toast.makeText(context, fragment.getString(R.string.wifi_is_not_enable), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only text that contains the fixed download address is accepted. Everything after its first
     * occurrence is split at the first dash into the two parts of the network name, and the
     * password reuses the first part. For example, a suffix of A1-B2 gives the SSID prefix
     * followed by A1_B2, and the password prefix followed by A1. With no dash, both parts equal
     * the whole suffix, so A1 gives A1_A1.
     */
    private fun parseQrResult(result: String): Pair<String, String>? {
        if (result.contains("https://www.vendor.example/Di3000_app_Download/")) {
            val suffix = result.substringAfter("https://www.vendor.example/Di3000_app_Download/")
            val beforeDash = suffix.substringBefore("-")
            val afterDash = suffix.substringAfter("-")
            val ssid: String = "VX-DI3000-${beforeDash}_${afterDash}"
            val password: String = "vendor${beforeDash}"
            return Pair(ssid, password)

        } else {
            // Returning null makes onActivityResult show the not-correct toast.
            Timber.e("QR Code is not correct ($result)")
            return null
        }
    }

    /**
     * Holds a strong reference to the fragment for as long as the library keeps the connection
     * attempt open.
     */
    private class WifiConnectCallback(
        private val fragment: MeasureFragment,
        private val ssid: String,
        private val context: Context
    ) : ConnectionSuccessListener {
        override fun success() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fragment.dismissProgress()
            }

            // The view model takes over with the unquoted SSID that was scanned.
            fragment.viewModel.connectWifi(ssid)
        }

        override fun failed(errorCode: ConnectionErrorCode) {
            Timber.e("Failed connection code=${errorCode.ordinal} = ${errorCode.name}")

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                fragment.dismissProgress()
            }

            // The user may have left the screen while the attempt was pending.
            if (!fragment.isAdded) return
            // getErrorMessage calls getString, which needs the fragment to be attached; that is
            // why the isAdded check comes first.
            Toast.makeText(context, fragment.getErrorMessage(errorCode), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The when covers every ConnectionErrorCode value, so it needs no else branch; a new value in
     * the library would stop this from compiling.
     */
    fun getErrorMessage(errorCode: ConnectionErrorCode): String {
        return when(errorCode) {
            ConnectionErrorCode.COULD_NOT_ENABLE_WIFI -> getString(R.string.wifi_is_not_enable)
            ConnectionErrorCode.COULD_NOT_SCAN -> getString(R.string.could_not_scan)
            ConnectionErrorCode.DID_NOT_FIND_NETWORK_BY_SCANNING -> getString(R.string.did_not_find_network_by_scanning)
            ConnectionErrorCode.AUTHENTICATION_ERROR_OCCURRED -> getString(R.string.authentication_error_occurred)
            ConnectionErrorCode.TIMEOUT_OCCURRED -> getString(R.string.timeout_occurred)
            ConnectionErrorCode.ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION -> getString(R.string.immediately_dropped_connection)
            ConnectionErrorCode.USER_CANCELLED -> getString(R.string.user_cancelled)
            ConnectionErrorCode.COULD_NOT_CONNECT -> getString(R.string.could_not_connect)
        }
    }

    /**
     * An exception from either provider query leaves that provider counted as off. The result is
     * true if GPS or network location is on.
     */
    private fun Context.isLocationEnabled(): Boolean {
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsEnabled = false
        var networkEnabled = false

        try {
            gpsEnabled =
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (exception: Exception) {
        }

        try {
            networkEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (exception: Exception) {
        }

        return gpsEnabled || networkEnabled
    }

    override fun onStart() {
        super.onStart()
        // The receiver only hears changes while the screen is resumed, so the current location
        // state is read here as well.
        viewModel.refreshAnalysisState()

        // Check the location provider
        requireView().findViewById<LinearLayout>(ViewIds.locationLayout).visibility =
            if (!requireView().findViewById<LinearLayout>(ViewIds.locationLayout).context.isLocationEnabled()) {
                VISIBLE
            } else {
                GONE
        }
    }

    override fun onPause() {
        super.onPause()

        // This must mirror the registration in onResume, because unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        context?.unregisterReceiver(locationReceiver)
    }

    override fun onResume() {
        super.onResume()

        context?.registerReceiver(
            locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )
    }

    /**
     * Does nothing until a result exists. The HTML table is built from the current result and
     * opened under the live-result title.
     */
    private fun onResultTableClick(view: View) {
        viewModel.fiberResult.value?.let {

            val table = it.getTableHTML(context)
            Navigator.openAldarexTable(view.context, getString(R.string.live_result), table)
        }
    }

    private fun onAnalysisNameClick(view: View) {
        Navigator.openAldarexAnalysis(view.context)
    }

    private fun onConnectorTypeClick(view: View) {
        Navigator.openAldarexAnalysis(view.context)
    }

    private fun onFileNameClick(view: View) {
        Navigator.openAldarexNaming(view.context)
    }

    /**
     * Flips ready and redraws the same way handleAnalysisResult does. true shows the analysis
     * bitmap with zones, and false shows the raw source image. A null ready stays null, so it
     * falls into the raw branch.
     */
    private fun onFiberImageClick(view: View) {
        val ready = viewModel.ready.value
        val result = viewModel.fiberResult.value

        if (result != null) {
            viewModel.ready.value = if (ready != null) !ready else null

            if (viewModel.ready.value == true) {
                updateZoneVisibility(result)
                var bitmap = result.analysisBitmap

                if (result.connectorType == ConnectorType.MULTI_FIBER_DI1000PLUS) {
                    // For this connector type, two vertical guide lines are drawn on a copy of the
                    // analysis bitmap.
                    bitmap = drawRedLines(result.analysisBitmap, result.offsetRedLine())
                }

                // Only an explicit true recenters; null or false keeps the bitmap as it was
                // analysed.
                if (viewModel.autoCentering.value == true) {
                    bitmap = centerBitmap(bitmap, result.centerX, result.centerY)
                    requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(bitmap)
                } else {
                    requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(bitmap)
                }
            } else {
                updateZoneVisibility(null)
                requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(result.sourceBitmap)
            }
        } else {
            // With no result yet, the zones are hidden and the image is left unchanged.
            updateZoneVisibility(null)
        }
    }

    private fun onScanQrClick(view: View) {
        // The scan result comes back to onActivityResult under REQUEST_CODE_SCAN. Only QR codes
        // are accepted, and QRCodeActivity is used as the capture screen.
        IntentIntegrator(activity).apply {
            setDesiredBarcodeFormats("QR_CODE")
            setOrientationLocked(false)
            setRequestCode(REQUEST_CODE_SCAN)
            setCaptureActivity(QRCodeActivity::class.java)
            initiateScan()
        }
    }

    private fun onConnectClick(view: View) {
        // Each radio button is checked on its own, so every checked source starts its own path, in
        // the order written here.
        if (requireView().findViewById<RadioButton>(ViewIds.usbRadioButton).isChecked) {
            viewModel.requestUsbPermission()
        }

        if (requireView().findViewById<RadioButton>(ViewIds.deviceRadioButton).isChecked) {
            viewModel.startDeviceCapture()
        }

        if (requireView().findViewById<RadioButton>(ViewIds.wifiRadioButton).isChecked) {
            viewModel.startWifiCapture()
        }
    }

    private fun onCancelClick(view: View) {
        viewModel.cancelMeasurement()
    }

    private fun onLocationSettingsClick(view: View) {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun onPlayPauseClick(view: View) {
        // The !! throws if paused has no value yet. When paused is true a click starts
        // capture, which matches the play icon shown in handlePausedState.
        if (viewModel.paused.value!!) {
            viewModel.startCapture()
        } else {
            viewModel.stopCapture()
        }
    }

    private fun onSaveMpoClick(view: View) {
        // Capture is stopped before the dialog opens; showMpoResultDialog also marks the stream as
        // frozen.
        viewModel.stopCapture()
        showMpoResultDialog()
    }

    private fun showMpoResultDialog() {
        // A fragment result posted under the key watched in onCreate restarts capture.
        MpoResultDialogFragment.newInstance()
            .show(parentFragmentManager, MpoResultDialogFragment.TAG)

        // Pause the streaming.
        viewModel.isFrozen = true
    }

    private fun showSaveDialog() {
        // The dialog returns the file name and path to onActivityResult under REQUEST_CODE_SAVE.
        SaveImageDialogFragment.newInstance().apply {
            setTargetFragment(this@MeasureFragment, REQUEST_CODE_SAVE)
        }.show(parentFragmentManager, null)
    }

    /**
     * Zones are shown only for a result whose conclusion is PASS or FAIL; any other conclusion, or
     * null, hides them. The four zone labels are refreshed before the visibility is set.
     */
    private fun updateZoneVisibility(result: FiberResult?) {
        requireView().findViewById<LinearLayout>(ViewIds.zonesLayout).visibility = if (result != null &&
            (result.getConclusion() == FiberResult.Conclusion.FAIL ||
            result.getConclusion() == FiberResult.Conclusion.PASS)) {

            updateZoneView(
                requireView().findViewById<TextView>(ViewIds.zone1Text), R.string.zone_a,
                result.isPassAZone
            )
            updateZoneView(
                requireView().findViewById<TextView>(ViewIds.zone2Text), R.string.zone_b,
                result.isPassBZone
            )
            updateZoneView(
                requireView().findViewById<TextView>(ViewIds.zone3Text), R.string.zone_c,
                result.isPassCZone
            )
            updateZoneView(
                requireView().findViewById<TextView>(ViewIds.zone4Text), R.string.zone_d,
                result.isPassDZone
            )

            VISIBLE
        } else {
            GONE
        }
    }

    /**
     * A pass gives dark green text with the pass icon, and a fail gives dark red text with the
     * fail icon. The relative drawable places the icon on the end side in both layout directions.
     */
    private fun updateZoneView(view: TextView, textId: Int, isPass: Boolean) {
        view.setText(textId)

        val colorId = if (isPass) {
            android.R.color.holo_green_dark
        } else {
            android.R.color.holo_red_dark
        }
        val iconId = if (isPass) {
            R.drawable.ic_pass_green_24dp
        } else {
            R.drawable.ic_fail_red_24dp
        }

        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconId, 0)
        view.setTextColor(ContextCompat.getColor(view.context, colorId))
    }

    /**
     * Redraws the image on a same-sized canvas so the detected center lands in the middle. Parts
     * moved past the edge are cut off, and uncovered areas stay transparent. For example, a
     * 640x480 image with its center at 300,260 is drawn at 20,-20. A center of exactly 0,0 returns
     * the source bitmap itself rather than a copy.
     */
    private fun centerBitmap(sourceBitmap: Bitmap, x: Long, y: Long): Bitmap {
        return if (x != 0L || y != 0L) {
            val resultBitmap = Bitmap.createBitmap(
                sourceBitmap.width,
                sourceBitmap.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(resultBitmap)

            canvas.drawBitmap(
                sourceBitmap,
                ((sourceBitmap.width / 2) - x).toFloat(), ((sourceBitmap.height / 2) - y).toFloat(),
                null
            )
            // Detaches the canvas from the new bitmap before the bitmap is returned.
            canvas.setBitmap(null)
            resultBitmap
        } else {
            sourceBitmap
        }
    }

    /**
     * Copies the bitmap and draws two one-pixel vertical lines mirrored about the middle. For
     * example, a width of 640 and an offset of 100 give lines at x 100 and x 540.
     */
    private fun drawRedLines(sourceBitmap: Bitmap, redLineLeft: Float): Bitmap {
        val resultBitmap = Bitmap.createBitmap(
            sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        val paint = Paint()

        paint.color = Color.rgb(58, 193, 223)
        paint.strokeWidth = 1f
        canvas.drawBitmap(sourceBitmap, 0f, 0f, null)
        canvas.drawLine(redLineLeft, 0f, redLineLeft, resultBitmap.height.toFloat(),
            paint)
        canvas.drawLine(resultBitmap.width - redLineLeft, 0f,
            resultBitmap.width - redLineLeft, resultBitmap.height.toFloat(), paint)
        canvas.setBitmap(null)

        return resultBitmap
    }

    private fun onMenuNavigationClick(view: View) {
        (activity as MainActivity).openDrawer()
    }

    /**
     * Save and history both need a stored folder; without one, the root-folder dialog starts the
     * folder choice instead. Returning false reports the click as not consumed.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> if (viewModel.hasSavedLocation()) {
                showSaveDialog()
            } else {
                showRootFolderDialog()
            }
            R.id.history -> if (viewModel.hasSavedLocation()) {
                val context = requireView().findViewById<Toolbar>(ViewIds.toolbar).context
                Navigator.openAldarexHistory(context)
            } else {
                showRootFolderDialog()
            }
        }

        return false
    }

    private fun showDeleteDialog() {
        // Returns without showing anything if the fragment is detached. The answer comes back to
        // onActivityResult under REQUEST_CODE_DELETE.
        val context = context ?: return

        AlertDialogFragment.Builder(context)
            .setTitleRes(R.string.warning)
            .setMessageRes(R.string.message_aldarex_delete_results)
            .setPositiveButtonRes(R.string.continue1)
            .setNegativeButtonRes(R.string.back)
            .build().apply {
                setTargetFragment(this@MeasureFragment, REQUEST_CODE_DELETE)
            }
            .show(parentFragmentManager, AlertDialogFragment.tag)
    }

    private fun showRootFolderDialog() {
        // Confirming this dialog comes back as REQUEST_CODE_ROOT_FOLDER_DIALOG and opens the
        // document-tree picker.
        ChooseRootFolderDialogFragment().apply {
            setTargetFragment(this@MeasureFragment, REQUEST_CODE_ROOT_FOLDER_DIALOG)
        }.show(parentFragmentManager, ChooseRootFolderDialogFragment.getTag())
    }

    private fun showConnectingDialog() {
        // The guard keeps at most one dialog open. The user cannot cancel it, so only
        // dismissProgress closes it.
        if (progressDialog != null) {
            return
        }

        val dialog = ProgressDialog(activity)
        progressDialog = dialog

        dialog.setMessage(getString(R.string.connecting))
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Works whether there is no dialog or the dialog is already closed, and always clears the
     * field so the next showConnectingDialog creates a fresh one.
     */
    private fun dismissProgress() {
        val dialog = progressDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }

        progressDialog = null
    }

    /**
     * Driven by the view model's connecting flag. It shares the progressDialog field with the
     * Wi-Fi path below Android 10.
     */
    private fun handleProgressVisibility(visible: Boolean) {
        if (visible) {
            showConnectingDialog()
        } else {
            dismissProgress()
        }
    }

    /**
     * Running swaps the connect panel for the measure panel and shows the save menu item.
     */
    private fun handleConnectionState(running: Boolean) {
        if (running) {
            requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.save).isVisible = true
            requireView().findViewById<LinearLayout>(ViewIds.connectLayout).visibility = GONE
            requireView().findViewById<LinearLayout>(ViewIds.measureLayout).visibility = VISIBLE
        } else {
            requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.save).isVisible = false
            requireView().findViewById<LinearLayout>(ViewIds.connectLayout).visibility = VISIBLE
            requireView().findViewById<LinearLayout>(ViewIds.measureLayout).visibility = GONE
        }
    }

    private fun handlePausedState(paused: Boolean) {
        if (paused) {
            requireView().findViewById<ImageView>(ViewIds.playPauseImage).setImageResource(R.drawable.ic_play_arrow_black_24dp)
        } else {
            requireView().findViewById<ImageView>(ViewIds.playPauseImage).setImageResource(R.drawable.ic_pause_white_24dp)
        }
    }

    /**
     * A new result is drawn according to ready. true gives the analysis view, with guide lines for
     * MULTI_FIBER_DI1000PLUS and recentering when autoCentering is true; anything else gives the
     * raw source image. The conclusion text is updated in both cases, and a null result clears
     * both the image and the text.
     */
    private fun handleAnalysisResult(result: FiberResult?) {
        if (result != null) {
            val ready = viewModel.ready.value

            if (ready == true) {
                updateZoneVisibility(result)

                var bitmap = result.analysisBitmap

                if (result.connectorType == ConnectorType.MULTI_FIBER_DI1000PLUS) {
                    bitmap = drawRedLines(result.analysisBitmap, result.offsetRedLine())
                }

                if (viewModel.autoCentering.value == true) {
                    bitmap = centerBitmap(bitmap,
                        result.centerX,
                        result.centerY
                    )
                    requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(bitmap)
                } else {
                    requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(bitmap)
                }

            } else {
                updateZoneVisibility(null)

                requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(result.sourceBitmap)
            }

            requireView().findViewById<TextView>(ViewIds.conclusionText).text = result.getConclusionTitle(context)
        } else {
            updateZoneVisibility(null)

            requireView().findViewById<ImageView>(ViewIds.fiberImage).setImageBitmap(null)
            requireView().findViewById<TextView>(ViewIds.conclusionText).text = ""
        }
    }

    private fun handleConnectorType(type: ConnectorType) {
        // Multi-fiber connectors show the results grid, the MPO save and delete buttons, and the
        // fiber count. The tip type stays visible for every connector type.
        if (type.isMultiFiber) {
            requireView().findViewById<RecyclerView>(ViewIds.multiResultsList).visibility = VISIBLE
            requireView().findViewById<ImageView>(ViewIds.saveMpoButton).visibility = VISIBLE
            requireView().findViewById<ImageButton>(ViewIds.deleteResultsButton).visibility = VISIBLE
            requireView().findViewById<TextView>(ViewIds.tipTypeText).visibility = VISIBLE
            requireView().findViewById<TextView>(ViewIds.fiberCountText).visibility = VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(ViewIds.multiResultsList).visibility = GONE
            requireView().findViewById<ImageView>(ViewIds.saveMpoButton).visibility = GONE
            requireView().findViewById<ImageButton>(ViewIds.deleteResultsButton).visibility = GONE
            requireView().findViewById<TextView>(ViewIds.tipTypeText).visibility = VISIBLE
            requireView().findViewById<TextView>(ViewIds.fiberCountText).visibility = GONE
        }

        requireView().findViewById<TextView>(ViewIds.connectorTypeText).text = type.getLabel(context)
    }

    private fun handleTipType(type: FiberResult.TipType) {
        requireView().findViewById<TextView>(ViewIds.tipTypeText).text = type.getLabel(context)
    }

    private fun handleFiberCount(type: FiberCount) {
        requireView().findViewById<TextView>(ViewIds.fiberCountText).text = type.getLabel()
    }

    private fun showAnalysisName(name: String?) {
        requireView().findViewById<TextView>(ViewIds.analysisNameText).text = name
    }

    /**
     * The grid has one column per fiber up to 12; above that it uses half the count with integer
     * division. So 24 fibers give 12 columns in two rows, while 13 fibers give 6 columns. A null
     * pair leaves the grid unchanged.
     */
    private fun handleMultiResults(results: Pair<FiberCount, List<MultiResultItem>>?) {
        if (results != null) {
            val count = results.first.count
            val span = if (count > 12) { count / 2 } else count

            requireView().findViewById<RecyclerView>(ViewIds.multiResultsList).layoutManager =
                GridLayoutManager(context, span)
            multiResultsAdapter.setItems(results.second)
        }
    }

    private fun showFileName(name: String?) {
        requireView().findViewById<TextView>(ViewIds.fileNameText).text = name
    }

    /**
     * The first value says whether the battery is charging, and the second is the level cut to a
     * whole number. So 84.7 while charging shows the charging label followed by 84%. Null hides
     * the battery row.
     */
    private fun handleBatteryState(state: Pair<Boolean, Number>?) {
        if (state != null) {
            requireView().findViewById<LinearLayout>(ViewIds.batteryLayout).visibility = VISIBLE
            requireView().findViewById<TextView>(ViewIds.batteryText).text = if (state.first) {
                "${getString(R.string.charging)} ${state.second.toInt()}%"
            } else {
                "${state.second.toInt()}%"
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.batteryLayout).visibility = GONE
            requireView().findViewById<TextView>(ViewIds.batteryText).text = ""
        }
    }

    private fun onDeleteClick(view: View) {
        showDeleteDialog()
    }

    /**
     * A cancelled picker gives null and stops here. If the picked tree already has the fixed
     * folder name, it is used directly; otherwise that subfolder is found or created inside it.
     */
    private fun onFileUriPicked(uri: Uri?) {
        if (uri == null) return

        val startFile = DocumentFile.fromTreeUri(requireContext(), uri)?: return
        val rootFile =
            if(startFile.name != "Fiberizer") {
                startFile.findFile("Fiberizer")?: startFile.createDirectory("Fiberizer")!!
            } else startFile

        // The persistable grant is taken on the picked tree itself, so access to it and everything
        // below it survives restarts. The subfolder is then handed to the view model.
        context?.applicationContext?.contentResolver?.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        viewModel.persistDocumentFile(rootFile)
    }
}
