package logging

/**
 * isEnabled still answers true for ERROR, but log writes nothing.
 */
class SilentLogger : Logger(LogLevel.ERROR) {
    override fun log(level: LogLevel, msg: String) {
        // Discards every message.
    }
}
