/*
 * Stand-in for USBMonitor of the USB camera library (a repackaged fork of saki4510t's
 * libuvccamera), which no package registry serves.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches UsbManager for the devices the filters name and tells the Listener, on the main thread:
 * onAttach / onDetach when such a device comes or goes (at start() for those already attached),
 * onConnect once the app has permission for a device and has opened it (requestPermission),
 * onDisconnect when an opened device goes, onCancel when the user refuses permission or the
 * device cannot be opened. With no filter set, every device matches.
 */
public class UsbMonitor {

    public interface Listener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        /**
         * @param createNew true when the device was opened now, false when it was open already
         */
        void onConnect(UsbDevice device, CtrlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, CtrlBlock ctrlBlock);

        void onCancel();
    }

    /**
     * An opened device: the device and its connection. UsbMonitor closes the connection when the
     * device goes or the monitor stops.
     */
    public static final class CtrlBlock {
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        CtrlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        /**
         * The open connection, or null once closed.
         */
        public synchronized UsbDeviceConnection getConnection() {
            return connection;
        }

        synchronized void close() {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    private final Context context;
    private final Listener listener;
    private final UsbManager usbManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String permissionAction;
    private final List<DeviceFilter> filters = new ArrayList<>();
    /** Opened devices by device name. Touched on the main thread only. */
    private final Map<String, CtrlBlock> ctrlBlocks = new HashMap<>();
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (matches(device)) listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                CtrlBlock ctrlBlock = ctrlBlocks.remove(device.getDeviceName());
                if (ctrlBlock != null) {
                    listener.onDisconnect(device, ctrlBlock);
                    ctrlBlock.close();
                }
                if (matches(device)) listener.onDetach(device);
            } else if (permissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        || usbManager.hasPermission(device)) {
                    connect(device);
                } else {
                    listener.onCancel();
                }
            }
        }
    };

    public UsbMonitor(Context context, Listener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = this.context.getPackageName() + ".USB_PERMISSION";
    }

    public void setDeviceFilter(List<DeviceFilter> deviceFilters) {
        filters.clear();
        filters.addAll(deviceFilters);
    }

    /**
     * Starts watching: registers for the attach, detach and permission broadcasts and reports the
     * matching devices already attached through onAttach.
     */
    public void start() {
        if (started) return;
        started = true;
        IntentFilter intentFilter = new IntentFilter(permissionAction);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
        // Devices already attached are reported once here, and later ones only through the attach
        // broadcast, unlike the camera library's USBMonitor, which also keeps polling the device
        // list while it is registered.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) mainHandler.post(() -> listener.onAttach(device));
        }
    }

    /**
     * Stops watching and closes the opened devices.
     */
    public void stop() {
        if (!started) return;
        started = false;
        context.unregisterReceiver(receiver);
        for (CtrlBlock ctrlBlock : ctrlBlocks.values()) ctrlBlock.close();
        ctrlBlocks.clear();
    }

    /**
     * The first attached device that the filters match, or null.
     */
    public UsbDevice findDevice() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) return device;
        }
        return null;
    }

    /**
     * Connects the device (onConnect) when the app has permission for it; else asks the user, and
     * the answer arrives as a broadcast while the monitor is started.
     */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            mainHandler.post(() -> connect(device));
        } else {
            // The system adds the device and the answer to the intent, so it must be mutable
            // (and then explicit).
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        }
    }

    private void connect(UsbDevice device) {
        // In this stub the device is opened and onConnect is called on the main thread, unlike the
        // camera library's USBMonitor, which does both on its own background handler thread.
        CtrlBlock ctrlBlock = ctrlBlocks.get(device.getDeviceName());
        if (ctrlBlock != null) {
            listener.onConnect(device, ctrlBlock, false);
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.onCancel();
            return;
        }
        ctrlBlock = new CtrlBlock(device, connection);
        ctrlBlocks.put(device.getDeviceName(), ctrlBlock);
        listener.onConnect(device, ctrlBlock, true);
    }

    private boolean matches(UsbDevice device) {
        if (filters.isEmpty()) return true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }
}
