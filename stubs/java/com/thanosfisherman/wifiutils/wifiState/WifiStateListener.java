/*
 * Stand-in for WifiUtils (io.github.thanosfisherman.wifiutils:wifiutils 1.6), whose artifact the
 * build does not take: only the members the app calls.
 */
package com.thanosfisherman.wifiutils.wifiState;

/**
 * The result of enabling Wi-Fi, on the main thread.
 */
public interface WifiStateListener {
    void isSuccess(boolean isSuccess);
}
