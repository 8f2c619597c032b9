/*
 * Stand-in for WifiUtils (io.github.thanosfisherman.wifiutils:wifiutils 1.6), whose artifact the
 * build does not take: only the members the app calls.
 */
package com.thanosfisherman.wifiutils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiState.WifiStateListener;

/**
 * The steps of WifiUtils' builder chain.
 */
public interface WifiConnectorBuilder {
    void start();

    interface WifiUtilsBuilder {
        void enableWifi(WifiStateListener wifiStateListener);

        WifiSuccessListener connectWith(String ssid, String password);
    }

    interface WifiSuccessListener {
        WifiSuccessListener setTimeout(long timeOutMillis);

        WifiConnectorBuilder onConnectionResult(ConnectionSuccessListener successListener);
    }
}
