/*
 * Logger subclass with a NONE threshold whose backend discards every message.
 */
package app.logging

/**
 * This logger will not log messages
 */
class NoOpLogger : Logger(level = LogLevel.NONE) {
    override fun log(level: LogLevel, msg: String) {
        // Do nothing
    }
}
