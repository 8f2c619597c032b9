package http2

import aa.d_2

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
            source: d_2,
            byteCount: Int,
            last: Boolean
    ): Boolean

    companion object {
        /**
         * NONE accepts every request and header block by returning true, and ignores resets.
         */
        val NONE = object : Http2Listener {
            override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean = true

            override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true

            override fun onReset(streamId: Int, errorCode: ErrorCode) {}

            // Passes byteCount to source.n before returning, so the data is handed back to the
            // source and not left unread.
            override fun onData(streamId: Int, source: d_2, byteCount: Int, last: Boolean): Boolean {
                source.n(byteCount.toLong())
                return true
            }
        }
    }
}
