/*
 * Stand-in for NativeCallback of the RTSP scope client (an extended fork of potterhsu's
 * RtspLibrary), which no package registry serves.
 */
package com.potterhsu.rtsplibrary;

/**
 * Receives the frames of RtspClient.playStream(), on its thread.
 */
public abstract class NativeCallback {
    /**
     * @param frame    the pixels row by row, channels bytes each (3: R, G, B)
     * @param channels bytes per pixel
     */
    public abstract void onFrame(byte[] frame, int width, int height, int channels);
}
