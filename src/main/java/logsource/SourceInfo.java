/*
 * Where a LogRecord was made (its source context). Only the type is used.
 */
package logsource;

public interface SourceInfo {
}
