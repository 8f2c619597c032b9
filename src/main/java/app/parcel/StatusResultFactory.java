package app.parcel;

import com.google.android.gms.common.api.Status;

import status.FailureResult;
import status.SuccessResult;

public class StatusResultFactory {

    public static FailureResult resultFromStatus(Status status) {
        // When g() returns true the result is a SuccessResult, otherwise a FailureResult.
        if (status.g())
            return new SuccessResult(status);
        return new FailureResult(status);
    }

}
