/*
 * Severity levels; Logger's threshold comparison relies on their declaration order.
 */
package app.logging

/**
 * These represent the different log levels
 */
enum class LogLevel {
    DEBUG, INFO, WARNING, ERROR, NONE
}
