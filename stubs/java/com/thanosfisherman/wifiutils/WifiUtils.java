/*
 * Stand-in for WifiUtils (io.github.thanosfisherman.wifiutils:wifiutils 1.6), whose artifact the
 * build does not take: only the members the app calls.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiState.WifiStateListener;

/**
 * Enables Wi-Fi and joins a WPA2 (or, with an empty password, open) network:
 * <ul>
 * <li>before Android 10 as a saved network (WifiManager addNetwork + enableNetwork), done when the
 * connection info shows the SSID with a completed supplicant state;</li>
 * <li>from Android 10 on with a network request for that SSID (WifiNetworkSpecifier), to which
 * the app's process is bound once it is available.</li>
 * </ul>
 * Listeners are called on the main thread.
 */
@SuppressWarnings("deprecation")
public final class WifiUtils implements WifiConnectorBuilder, WifiConnectorBuilder.WifiUtilsBuilder,
        WifiConnectorBuilder.WifiSuccessListener {

    private static final long DEFAULT_TIMEOUT_MS = 30000;
    private static final long POLL_MS = 250;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;
    private String password;
    private long timeoutMillis = DEFAULT_TIMEOUT_MS;
    private ConnectionSuccessListener connectionListener;

    private WifiUtils(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtilsBuilder withContext(Context context) {
        return new WifiUtils(context);
    }

    /**
     * Turns Wi-Fi on, if it is off, and tells whether it is on (within 30 s).
     */
    @Override
    public void enableWifi(WifiStateListener wifiStateListener) {
        if (wifiManager.isWifiEnabled()) {
            wifiStateListener.isSuccess(true);
        } else if (!wifiManager.setWifiEnabled(true)) {
            wifiStateListener.isSuccess(false);
        } else {
            await(wifiManager::isWifiEnabled, DEFAULT_TIMEOUT_MS, wifiStateListener::isSuccess);
        }
    }

    @Override
    public WifiSuccessListener connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    @Override
    public WifiSuccessListener setTimeout(long timeOutMillis) {
        this.timeoutMillis = timeOutMillis;
        return this;
    }

    @Override
    public WifiConnectorBuilder onConnectionResult(ConnectionSuccessListener successListener) {
        this.connectionListener = successListener;
        return this;
    }

    @Override
    public void start() {
        // Wi-Fi must already be on and no scan is made: this stub fails at once with
        // COULD_NOT_ENABLE_WIFI when Wi-Fi is off and never reports COULD_NOT_SCAN or
        // DID_NOT_FIND_NETWORK_BY_SCANNING, unlike WifiUtils, whose start turns Wi-Fi on and scans
        // for the SSID before it connects.
        if (!wifiManager.isWifiEnabled()) {
            connectionListener.failed(ConnectionErrorCode.COULD_NOT_ENABLE_WIFI);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork();
        } else {
            addNetwork();
        }
    }

    private void addNetwork() {
        // The security settings are not taken from a scan result, so only a WPA2 key or an open
        // network can be joined, unlike WifiUtils, which builds WEP, WPA or EAP settings from the
        // capabilities of the scanned network.
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = quoted(ssid);
        if (password == null || password.isEmpty()) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.preSharedKey = quoted(password);
        }
        int networkId = wifiManager.addNetwork(configuration);
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            connectionListener.failed(ConnectionErrorCode.COULD_NOT_CONNECT);
            return;
        }
        await(this::isConnected, timeoutMillis, connected -> {
            if (connected) connectionListener.success();
            else connectionListener.failed(ConnectionErrorCode.TIMEOUT_OCCURRED);
        });
    }

    private boolean isConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                && quoted(ssid).equals(info.getSSID());
    }

    /**
     * Android 10 on: a refused or failed request is USER_CANCELLED, no answer within the timeout
     * TIMEOUT_OCCURRED.
     */
    private void requestNetwork() {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (password != null && !password.isEmpty()) specifier.setWpa2Passphrase(password);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean[] answered = {false};
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.post(() -> {
                    if (answered[0]) return;
                    answered[0] = true;
                    connectivity.bindProcessToNetwork(network);
                    connectionListener.success();
                });
            }

            @Override
            public void onUnavailable() {
                handler.post(() -> {
                    if (answered[0]) return;
                    answered[0] = true;
                    connectionListener.failed(ConnectionErrorCode.USER_CANCELLED);
                });
            }
        };
        connectivity.requestNetwork(request, callback);
        handler.postDelayed(() -> {
            if (answered[0]) return;
            answered[0] = true;
            connectivity.unregisterNetworkCallback(callback);
            connectionListener.failed(ConnectionErrorCode.TIMEOUT_OCCURRED);
        }, timeoutMillis);
    }

    private interface Condition {
        boolean holds();
    }

    private interface Outcome {
        void report(boolean holds);
    }

    /**
     * Checks condition every 250 ms on the main thread until it holds or timeout ms have passed.
     */
    private void await(Condition condition, long timeout, Outcome outcome) {
        long deadline = SystemClock.uptimeMillis() + timeout;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (condition.holds()) {
                    outcome.report(true);
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    outcome.report(false);
                } else {
                    handler.postDelayed(this, POLL_MS);
                }
            }
        });
    }

    private static String quoted(String text) {
        return "\"" + text + "\"";
    }
}
