/*
 * An entry attached to a LogRecord (logging.event.LogRecord.addEntry). Only the type is used.
 */
package logdata;

public interface LogEntry {
}
