package app.parcel;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import parcelreader.ParcelReader;
import result.ResultItem;

public final class ServiceRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        // The returned size marks where this object's fields end in the parcel.
        int size = ParcelReader.beginRead(source);

        // These defaults stay in place for any field the parcel leaves out.
        int serializableVersionCode = 0;
        int minApiVersion = 0;
        int apiVersion = 0;
        String packageName = null;
        Bundle params = null;
        IBinder binder = null;
        Scope[] scopes = null;
        Account account = null;
        boolean keepAlive = false;
        ResultItem[] results = null;
        ResultItem[] resultsBundle = null;

        // Fields are matched by id, not by position. A repeated id keeps its last value.
        while (source.dataPosition() < size) {
            int header = ParcelReader.readFieldHeader(source);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    serializableVersionCode = ParcelReader.readInt(source, header);
                    break;
                case 2:
                    minApiVersion = ParcelReader.readInt(source, header);
                    break;
                case 3:
                    apiVersion = ParcelReader.readInt(source, header);
                    break;
                case 4:
                    packageName = ParcelReader.readString(source, header);
                    break;
                case 5:
                    binder = ParcelReader.readBinder(source, header);
                    break;
                case 6:
                    scopes = ParcelReader.readParcelableArray(source, header, Scope.CREATOR);
                    break;
                case 7:
                    params = ParcelReader.readBundle(source, header);
                    break;
                case 8:
                    account = ParcelReader.readParcelable(source, header, Account.CREATOR);
                    break;
                // No case handles id 9, so such a field goes to skipField.
                case 10:
                    results = ParcelReader.readParcelableArray(source, header, ResultItem.CREATOR);
                    break;
                case 11:
                    resultsBundle = ParcelReader.readParcelableArray(source, header, ResultItem.CREATOR);
                    break;
                case 12:
                    keepAlive = ParcelReader.readBoolean(source, header);
                    break;
                // Unknown ids are skipped, which lets older readers accept parcels that carry
                // extra fields.
                default:
                    ParcelReader.skipField(source, header);
                    break;
            }
        }

        ParcelReader.finishRead(source, size);
        // The argument order differs from the field ids: binder comes before scopes and params,
        // and keepAlive comes last. Keep it aligned with the constructor.
        return new ServiceRequest(serializableVersionCode, minApiVersion, apiVersion, packageName,
                binder, scopes, params, account, results, resultsBundle, keepAlive);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ServiceRequest[size];
    }

}
