/*
 * Carries the eleven values of a service request in public final fields, assigned one to one from
 * the constructor.
 */
package app.parcel;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

/**
 * A service request as ServiceRequestCreator reads it from a parcel. The constructor takes the
 * values in the creator's argument order.
 */
public final class ServiceRequest {

    public final int serializableVersionCode;
    public final int minApiVersion;
    public final int apiVersion;
    public final String packageName;
    public final IBinder binder;
    public final Scope[] scopes;
    public final Bundle params;
    public final Account account;
    /**
     * results and resultsBundle are both Feature arrays, so the compiler cannot tell them apart at
     * a call site; their order must follow the creator's.
     */
    public final Feature[] results;
    public final Feature[] resultsBundle;
    public final boolean keepAlive;

    /**
     * The arrays, the bundle and the binder are stored by reference, not copied, so later changes
     * by the caller show through these final fields.
     */
    public ServiceRequest(int serializableVersionCode, int minApiVersion, int apiVersion,
                          String packageName, IBinder binder, Scope[] scopes, Bundle params,
                          Account account, Feature[] results, Feature[] resultsBundle,
                          boolean keepAlive) {
        this.serializableVersionCode = serializableVersionCode;
        this.minApiVersion = minApiVersion;
        this.apiVersion = apiVersion;
        this.packageName = packageName;
        this.binder = binder;
        this.scopes = scopes;
        this.params = params;
        this.account = account;
        this.results = results;
        this.resultsBundle = resultsBundle;
        this.keepAlive = keepAlive;
    }
}
