/*
 * The severity a LogRecord or EventHolder carries. Nothing in the app reads or sets a particular
 * level yet, so no level is listed.
 */
package logging.event;

public enum LogLevel {
}
