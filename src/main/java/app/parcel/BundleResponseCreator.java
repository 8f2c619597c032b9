package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import parcelreader.ParcelReader;
import result.ResultItem;

public final class BundleResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(android.os.Parcel source) {

        // size is the end position of this object, so the loop stops there.
        int size = ParcelReader.beginRead(source);
        Bundle bundle = null;
        ResultItem[] results = null;

        // Fields may come in any order. An id that is missing leaves its variable null, and a
        // repeated id keeps the last value.
        while (source.dataPosition() < size) {
            int header = ParcelReader.readFieldHeader(source);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    bundle = ParcelReader.readBundle(source, header);
                    break;
                case 2:
                    results = ParcelReader.readParcelableArray(source, header, ResultItem.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by length, so extra fields from a newer writer don't
                    // break reading.
                    ParcelReader.skipField(source, header);
                    break;
            }
        }
        // Called once every field up to size has been consumed.
        ParcelReader.finishRead(source, size);

        return new AuthResponse(bundle, results);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthResponse[size];
    }

}
