/*
 * An IOException that keeps the ErrorCode of a reset stream and also includes it in its message.
 */
package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

class StreamResetException  (errorCode: ErrorCode) : IOException("stream was reset: $errorCode") {
    val errorCode: ErrorCode

    init {
        this.errorCode = errorCode
    }
}
