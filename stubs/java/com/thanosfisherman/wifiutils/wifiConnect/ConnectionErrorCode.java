/*
 * Stand-in for WifiUtils (io.github.thanosfisherman.wifiutils:wifiutils 1.6), whose artifact the
 * build does not take: only the members the app calls.
 */
package com.thanosfisherman.wifiutils.wifiConnect;

/**
 * Why a connection attempt failed.
 */
public enum ConnectionErrorCode {
    COULD_NOT_ENABLE_WIFI,
    COULD_NOT_SCAN,
    DID_NOT_FIND_NETWORK_BY_SCANNING,
    AUTHENTICATION_ERROR_OCCURRED,
    TIMEOUT_OCCURRED,
    ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION,
    USER_CANCELLED,
    COULD_NOT_CONNECT
}
