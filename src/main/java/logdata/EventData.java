/*
 * The payload an EventHolder carries with its level (logging.event). Only the type is used.
 */
package logdata;

public interface EventData {
}
