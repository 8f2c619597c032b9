/*
 * Stores HTTP/2 setting values by id in ten slots, with a bitmask recording which ids have been
 * set. The typed getters return a stored value only when its bit is present and fall back
 * otherwise; for example, initialWindowSize gives 65535 (0xffff) while id 7 is unset. merge copies
 * only the ids set on the other instance, and size counts the set bits.
 */
package http2

class Settings {
    private var presentFlags: Int = 0
    private val values: IntArray = IntArray(10)

    /**
     * Returns the raw slot without checking the mask, so an unset id reads 0, and an id outside
     * 0..9 throws.
     */
    operator fun get(id: Int): Int = values[id]

    val headerTableSize: Int
        get() = if ((presentFlags and 0x2) != 0) values[1] else -1

    val initialWindowSize: Int
        get() = if ((presentFlags and 0x80) != 0) values[7] else 0xffff

    val maxConcurrentStreams: Int
        get() = if ((presentFlags and 0x10) != 0) values[4] else Int.MAX_VALUE

    fun getMaxFrameSize(  defaultValue:Int): Int = if ((presentFlags and 0x20) != 0) values[5] else defaultValue

    fun isSet(id: Int): Boolean = (presentFlags and (1 shl id)) != 0

    fun merge(other: Settings) {
        for (i in 0 until 10) {
            if (other.isSet(i)) set(i, other[i])
        }
    }

    operator fun set(id: Int, value: Int): Settings {
        // Out-of-range ids leave both the mask and the values unchanged.
        if (id < 0 || id >= values.size) return this // Discard unknown settings.

        presentFlags = presentFlags or (1 shl id)
        values[id] = value
        return this
    }

    fun size(): Int = Integer.bitCount(presentFlags)

    companion object
}
