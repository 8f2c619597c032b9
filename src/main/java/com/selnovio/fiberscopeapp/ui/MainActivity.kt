/*
 * Every screen change goes through showFragment, whether it comes from first creation, a drawer
 * pick or a USB-attach intent (at launch or through onNewIntent). A back press goes first to an
 * open drawer, then to a visible Dismissible fragment, and only then to DoubleBackExitGuard. The
 * guard calls finishFromBack when it decides to leave. onStart asks UsbPermissionManager for
 * permission whenever it reports none. Activity results are passed on to every attached fragment.
 */
package com.selnovio.fiberscopeapp.ui

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.selnovio.fiberscopeapp.R
import app.about.AboutFragment
import base.BaseActivity
import diagnostic.DiagnosticFragment
import app.aldarex.MeasureFragment
import app.files.Dismissible
import app.files.ViewIds
import app.filesystem.FileBrowserFragment
import usb.DeviceFilter
import permission.UsbPermissionManager
import navigation.DoubleBackExitGuard

/**
 * Hosts the top-level screens in R.id.container, switched from the drawer, and opens the
 * aldarex screen when a supported USB device attaches.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * One instance lives for the whole activity, so whatever the guard tracks between back presses
     * is kept from one press to the next.
     */
    private val backPressedHandler = DoubleBackExitGuard()

    /**
     * replace drops whatever fragment held the container. commitNow runs the transaction
     * synchronously, so the new fragment is attached before handleUsbIntent goes on to use its
     * viewModel.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commitNow()
    }

    /**
     * A missing device extra, or a device not in the aldarex filter, leaves the current screen
     * untouched. A match shows the measure screen and moves the drawer's check mark to it.
     * Permission is then requested through the new fragment's view model.
     */
    private fun handleUsbIntent(intent: Intent) {
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

        if (device != null && isSupportedDevice(device)) {
            val fragment = MeasureFragment.create()
            showFragment(fragment)
            findViewById<NavigationView>(ViewIds.navigationView).apply {
                setCheckedItem(R.id.aldarex)
            }
            fragment.viewModel.requestUsbPermission()
        }
    }

    /**
     * The filter XML is parsed again on every call. A device matches only when both its vendor and
     * product ids equal those of a single entry, so a listed vendor with an unlisted product is
     * rejected.
     */
    private fun isSupportedDevice(device: UsbDevice): Boolean {
        val deviceList = DeviceFilter.fromXml(this, R.xml.device_filter_aldarex)
        return deviceList.any {
            it.vendorId == device.vendorId && it.productId == device.productId
        }
    }

    /**
     * Each known id builds a fresh fragment even if that screen is already showing. An unknown id
     * returns false before any transaction, so the item is not marked selected and the drawer
     * stays open.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val fragment: Fragment

        when (item.itemId) {
            R.id.aldarex -> {
                fragment = MeasureFragment.create()
            }
            R.id.about -> {
                fragment = AboutFragment.newInstance()
            }
            R.id.data_sources -> {
                fragment = FileBrowserFragment.newInstance()
            }
            R.id.diagnostic -> {
                fragment = DiagnosticFragment.newInstance()
            }
            else -> {
                return false
            }
        }

        showFragment(fragment)
        findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Results go to every fragment in the manager, not just the visible one, so each fragment has
     * to check requestCode itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.fragments.forEach { fragment ->
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        when {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).isDrawerOpen(GravityCompat.START) ->
                findViewById<DrawerLayout>(ViewIds.drawerLayout).closeDrawer(GravityCompat.START)

            else -> {
                // A visible fragment may consume the back press itself
                supportFragmentManager.fragments.forEach {
                    // Returning here ends the whole back handling, so the guard never sees a press
                    // that a fragment consumed.
                    if (it.isVisible && it is Dismissible && it.isDismissed()) return
                }
                backPressedHandler.onBackPressed(this, object : DoubleBackExitGuard.ExitCallback {
                    override fun onExit() = finishFromBack()
                })
            }
        }
    }

    /**
     * Runs the superclass back handling directly, bypassing this class's override, so the guard's
     * exit callback cannot loop back into onBackPressed.
     */
    private fun finishFromBack() = super.onBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<NavigationView>(ViewIds.navigationView).setNavigationItemSelectedListener(this)

        // Only on first creation: after recreation the fragment manager restores the last screen,
        // and showing the file browser again would replace it.
        if (savedInstanceState == null) {
            findViewById<NavigationView>(ViewIds.navigationView).setCheckedItem(R.id.data_sources)

            showFragment(FileBrowserFragment.newInstance())

            if (intent != null) {
                // When launched by a USB attach, the aldarex screen replaces the file browser
                // that was just shown.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.action, ignoreCase = true)) {
                    handleUsbIntent(intent)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.action, ignoreCase = true)) {
                handleUsbIntent(intent)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back to the activity without the permission asks for
        // it again.
        if (!UsbPermissionManager.isGranted(baseContext)) {
            UsbPermissionManager.request(this)
        }
    }

    fun openDrawer() {
        if (!findViewById<DrawerLayout>(ViewIds.drawerLayout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(ViewIds.drawerLayout).openDrawer(GravityCompat.START)
        }
    }
}
