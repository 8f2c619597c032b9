package com.selnovio.aldarex.usb;

import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.selnovio.aldarex.IFrameCallback;

import timber.log.Timber;
import usb.UsbMonitor;

/**
 * Open, close and preview changes all run under lock. isOpen reads camera without taking it.
 */
public class UvcCameraHolder {
  private final Object lock = new Object();
  private UVCCamera camera;

  public boolean isSupportedDevice(UsbDevice device) {
    return
        // DI-2000 (VID 0x2aad, PID 0x6503)
        device.getVendorId() == 0x2aad && device.getProductId() == 0x6503 ||
            // DI-3000 (VID 0x2aad, PID 0x6504)
            device.getVendorId() == 0x2aad && device.getProductId() == 0x6504;
  }

  public boolean openCamera(UsbMonitor.CtrlBlock controlBlock, Pair<Integer, Integer> size) {
    synchronized (lock) {
      if (camera != null) {
        Timber.d("destroy before connect");
        closeCamera();
      }
      camera = new UVCCamera();
      camera.open(controlBlock);

      // For the two matched devices, a preview runs for about 100 ms. The camera is then fully
      // released and reopened before the size used for streaming is set.
      if(isSupportedDevice(controlBlock.getDevice())) {
        // run a short preview, then reopen the camera
        camera.setPreviewSize(size.first, size.second, UVCCamera.FRAME_FORMAT_MJPEG);

        camera.setPreviewDisplay();
        camera.startPreview();

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // An interrupt is only printed, and the reopen below still happens.
          e.printStackTrace();
        }

        camera.close();
        camera.destroy();
        camera = null;

        camera = new UVCCamera();
        camera.open(controlBlock);
      }

      try {
        // The frame format is tried as MJPEG and then YUYV. If both are rejected, the camera is
        // destroyed, camera stays null, and false is returned.
        camera.setPreviewSize(size.first, size.second, UVCCamera.FRAME_FORMAT_MJPEG);
      } catch (IllegalArgumentException e) {
        try {
          camera.setPreviewSize(size.first, size.second, UVCCamera.FRAME_FORMAT_YUYV);
        } catch (IllegalArgumentException e1) {
          camera.destroy();
          camera = null;

          return false;
        }
      }

      return true;
    }
  }

  public void closeCamera() {
    synchronized (lock) {
      if (camera != null) {
        // Preview is stopped before close and destroy. Nothing happens when no camera is open.
        camera.stopPreview();
        camera.close();
        camera.destroy();
        camera = null;
      }
    }
  }

  public boolean isOpen() {
    // Open also requires a nonzero native pointer, not just a non-null object.
    return camera != null && camera.getNativePtr() != 0;
  }

  public void startPreview(IFrameCallback frameCallback) {
    synchronized (lock) {
      if (camera != null) {
        camera.setPreviewDisplay();

        camera.startPreview();

        // The frame callback is attached after the preview starts.
        camera.setFrameCallback(frameCallback, UVCCamera.PIXEL_FORMAT_RGBX);
      }
    }
  }

  /**
   * Stop UVC preview but do not close camera
   */
  public void stopPreview() {
    synchronized (lock) {
      if(camera != null) {
        camera.stopPreview();
      }
    }
  }
}
