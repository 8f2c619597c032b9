package http2

import java.io.IOException

/**
 * Keeps errorCode as a property so callers need not parse the message.
 */
class StreamResetException  (errorCode: ErrorCode) : IOException("stream was reset: $errorCode") {
    val errorCode: ErrorCode

    init {
        this.errorCode = errorCode
    }
}
