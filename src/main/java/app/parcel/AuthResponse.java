/*
 * Holds the bundle and feature array exactly as passed in; the array is not copied, so it is
 * shared with whoever built it.
 */
package app.parcel;

import android.os.Bundle;

import com.google.android.gms.common.Feature;

/**
 * A service's answer as BundleResponseCreator reads it from a parcel: its bundle and the
 * features it reports.
 */
public final class AuthResponse {

    public final Bundle bundle;
    public final Feature[] results;

    public AuthResponse(Bundle bundle, Feature[] results) {
        this.bundle = bundle;
        this.results = results;
    }
}
