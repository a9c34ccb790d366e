/*
 * Convenience methods route through logMessage, which forwards to the subclass's log only when the
 * message passes the configured threshold.
 */
package app.logging

/**
 * This is an abstract class that represents a logger.
 *
 * @param level The log level to use if not passed, then INFO.
 */
abstract class Logger(val level: LogLevel = LogLevel.INFO) {
    fun debug(msg: String) = logMessage(LogLevel.DEBUG, msg)

    fun error(msg: String) = logMessage(LogLevel.ERROR, msg)

    fun info(msg: String) = logMessage(LogLevel.INFO, msg)

    /** Logs only if [lvl] is at or above the configured [level] */
    fun logMessage(lvl: LogLevel, msg: String) {
        // Compares by declaration order: with level WARNING, info() is dropped and error() passes.
        if (level <= lvl) {
            log(lvl, msg)
        }
    }

    /** This is the actual log to the backend */
    abstract fun log(level: LogLevel, msg: String)

    fun warn(msg: String) = logMessage(LogLevel.WARNING, msg)
}
