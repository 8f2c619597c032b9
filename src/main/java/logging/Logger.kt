/*
 * Gives subclasses a fixed minimum level and routes debug, info and error to their log method. The
 * shortcuts do not consult isEnabled, so log receives every call.
 */
package logging

abstract class Logger(private val level: LogLevel) {
    fun getLevel(): LogLevel = level
    /**
     * Enabled when lvl is at or above the configured level, e.g. an INFO logger accepts INFO and
     * ERROR.
     */
    fun isEnabled(lvl: LogLevel): Boolean = level <= lvl
    fun debug(msg: String) = log(LogLevel.DEBUG, msg)
    fun info(msg: String) = log(LogLevel.INFO, msg)
    fun error(msg: String) = log(LogLevel.ERROR, msg)
    abstract fun log(level: LogLevel, msg: String)
}
