/*
 * Checks and requests the two runtime permissions listed in PERMISSIONS. Both public methods go
 * through missing, which asks ContextCompat about each permission in turn and collects the ones
 * not granted. So isGranted is true only when that list is empty, and request asks only for what
 * is still lacking. The answer reaches the activity's onRequestPermissionsResult under
 * REQUEST_CODE; this class does not read it.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the scope connections need: fine location to join and read the scope's
 * Wi-Fi network (Wi-Fi scopes), camera to scan the scope's QR code. USB access itself is asked for
 * per device by usb.UsbMonitor.
 */
public final class UsbPermissionManager {

    private static final int REQUEST_CODE = 1001;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    private UsbPermissionManager() {
    }

    /**
     * True when every permission is granted.
     */
    public static boolean isGranted(Context context) {
        return missing(context).isEmpty();
    }

    /**
     * Asks the user for the permissions not granted yet.
     */
    public static void request(Activity activity) {
        List<String> missing = missing(activity);
        // With nothing missing, no dialog is shown and no result callback follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private static List<String> missing(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
