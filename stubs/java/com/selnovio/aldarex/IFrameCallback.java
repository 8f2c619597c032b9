/*
 * Stand-in for IFrameCallback of the USB camera library (a repackaged fork of saki4510t's
 * UVCCamera), which no package registry serves.
 */
package com.selnovio.aldarex;

import java.nio.ByteBuffer;

/**
 * Receives the preview frames of a UVCCamera, in the pixel format given to setFrameCallback.
 * Called on the camera's preview thread.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
