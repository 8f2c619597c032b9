/*
 * Wraps a failed Status in an exception; callers that catch ApiException receive both kinds, since
 * ResolvableApiException extends it.
 */
package app.parcel;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

public class ApiExceptionUtil {

    public static ApiException fromStatus(Status status) {
        // A status that carries a resolution gives a ResolvableApiException, any other an ApiException.
        if (status.hasResolution())
            return new ResolvableApiException(status);
        return new ApiException(status);
    }

}
