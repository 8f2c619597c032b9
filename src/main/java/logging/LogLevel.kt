/*
 * Lists the three severities, DEBUG, INFO and ERROR, that loggers take.
 */
package logging

enum class LogLevel { DEBUG, INFO, ERROR }
