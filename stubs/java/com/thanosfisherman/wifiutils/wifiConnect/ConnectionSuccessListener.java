/*
 * Stand-in for WifiUtils (io.github.thanosfisherman.wifiutils:wifiutils 1.6), whose artifact the
 * build does not take: only the members the app calls.
 */
package com.thanosfisherman.wifiutils.wifiConnect;

/**
 * The result of a connection attempt, on the main thread.
 */
public interface ConnectionSuccessListener {
    void success();

    void failed(ConnectionErrorCode errorCode);
}
