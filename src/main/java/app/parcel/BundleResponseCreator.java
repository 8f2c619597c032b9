/*
 * Rebuilds an AuthResponse from a safe-parcel encoded Parcel. It reads field headers until the
 * object's end position, keeps field 1 as a Bundle and field 2 as a Feature array, and skips any
 * other field id. Both values, null when absent, go to the AuthResponse constructor.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.Feature;

public final class BundleResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(android.os.Parcel source) {

        // Returns the end offset of the object, not its length, so the loop compares it against
        // the current data position.
        int size = SafeParcelReader.validateObjectHeader(source);
        Bundle bundle = null;
        Feature[] results = null;

        while (source.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    bundle = SafeParcelReader.createBundle(source, header);
                    break;
                case 2:
                    results = SafeParcelReader.createTypedArray(source, header, Feature.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, size);

        return new AuthResponse(bundle, results);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthResponse[size];
    }

}
