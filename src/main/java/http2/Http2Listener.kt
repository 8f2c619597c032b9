/*
 * Receives HTTP/2 stream events, each keyed by stream id: incoming requests, header blocks, resets
 * and data frames, with most callbacks returning a Boolean. NONE answers true to every request,
 * header block and data frame, and ignores resets. For data frames it consumes the announced bytes
 * from the source without keeping them, so the source is left positioned after the frame's data.
 */
package http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

interface Http2Listener {
    fun onRequest(
            streamId: Int,
            requestHeaders: List<Header>
    ): Boolean

    fun onHeaders(
            streamId: Int,
            responseHeaders: List<Header>,
            last: Boolean
    ): Boolean

    fun onReset(
            streamId: Int,
            errorCode: ErrorCode
    )

    fun onData(
            streamId: Int,
            source: BufferedSource,
            byteCount: Int,
            last: Boolean
    ): Boolean

    companion object {
        val NONE = object : Http2Listener {
            override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean = true

            override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true

            override fun onReset(streamId: Int, errorCode: ErrorCode) {}

            // Skips byteCount bytes of the source before returning, so the data is discarded and
            // not left unread.
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                source.skip(byteCount.toLong())
                return true
            }
        }
    }
}
