/*
 * Decodes a ServiceRequest from a safe-parcel encoded Parcel. The loop reads one field header at a
 * time, maps field ids 1 to 8 and 10 to 12 onto local values, and skips unknown ids, so a Parcel
 * carrying extra fields still decodes. After the object's end is checked, all values go to the
 * ServiceRequest constructor, and newArray supplies typed arrays of the same class.
 */
package app.parcel;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.Feature;

public final class ServiceRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        // End offset of the encoded object; fields are read until the data position reaches it.
        int size = SafeParcelReader.validateObjectHeader(source);

        // These defaults stand for fields absent from the Parcel: zero for the three ints, null
        // for the objects and false for keepAlive, so a Parcel missing some fields still yields a
        // request.
        int serializableVersionCode = 0;
        int minApiVersion = 0;
        int apiVersion = 0;
        String packageName = null;
        Bundle params = null;
        IBinder binder = null;
        Scope[] scopes = null;
        Account account = null;
        boolean keepAlive = false;
        Feature[] results = null;
        Feature[] resultsBundle = null;

        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            // If an id appears twice, the later read overwrites the earlier value, since each case
            // simply assigns.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    serializableVersionCode = SafeParcelReader.readInt(source, header);
                    break;
                case 2:
                    minApiVersion = SafeParcelReader.readInt(source, header);
                    break;
                case 3:
                    apiVersion = SafeParcelReader.readInt(source, header);
                    break;
                case 4:
                    packageName = SafeParcelReader.createString(source, header);
                    break;
                case 5:
                    binder = SafeParcelReader.readIBinder(source, header);
                    break;
                case 6:
                    scopes = SafeParcelReader.createTypedArray(source, header, Scope.CREATOR);
                    break;
                case 7:
                    params = SafeParcelReader.createBundle(source, header);
                    break;
                case 8:
                    account = SafeParcelReader.createParcelable(source, header, Account.CREATOR);
                    break;
                // No case handles id 9, so such a field goes to skipUnknownField.
                case 10:
                    results = SafeParcelReader.createTypedArray(source, header, Feature.CREATOR);
                    break;
                case 11:
                    resultsBundle = SafeParcelReader.createTypedArray(source, header, Feature.CREATOR);
                    break;
                case 12:
                    keepAlive = SafeParcelReader.readBoolean(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }

        // Throws if the data position does not sit exactly at the end offset, which catches field
        // lengths that disagree with the declared object size.
        SafeParcelReader.ensureAtEnd(source, size);
        return new ServiceRequest(serializableVersionCode, minApiVersion, apiVersion, packageName,
                binder, scopes, params, account, results, resultsBundle, keepAlive);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ServiceRequest[size];
    }

}
