/*
 * Parses the router's info reply into a device profile and version, returning null unless both are
 * found. Each of the first length bytes becomes one char, so length must not exceed info.size. The
 * text is split on commas, and only the second and sixth tokens are read.
 */
package app.fiber.net

import com.selnovio.fiberanalyser.DeviceProfile
import java.util.StringTokenizer

data class RouterInfo(
    val profile: DeviceProfile,
    val version: Int
) {
    companion object Parser {
        fun parse(info: ByteArray, length: Int): RouterInfo? {
            val decoded = String(CharArray(length) { info[it].toUShort().toInt().toChar() })
            var profile: DeviceProfile? = null
            var version: Int? = null

            // Comma-separated fields: the second holds the device id, the sixth the version after a 10-character prefix
            val tokenizer = StringTokenizer(decoded, ",")
            var index = 0
            while (tokenizer.hasMoreTokens()) {
                val part = tokenizer.nextToken()
                index++
                when (index) {
                    2 -> profile =
                        DeviceProfile.findByIdentifier(part.replace("id=", ""))
                    // Throws if the token is shorter than 10 chars or the rest is not an integer;
                    // connect catches this as a connection error.
                    6 -> version = part.substring(10).toInt()
                }
            }

            val currentProfile = profile
            val currentVersion = version
            return if (currentProfile != null && currentVersion != null) {
                RouterInfo(profile = currentProfile, version = currentVersion)
            } else {
                null
            }
        }
    }
}
