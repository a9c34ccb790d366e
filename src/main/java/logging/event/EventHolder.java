/*
 * Pairs a LogLevel with an EventData payload as a LogEvent; the constructor sets both, but both
 * fields stay public and mutable.
 */
package logging.event;

import logdata.EventData;

public class EventHolder implements LogEvent {
    public EventData payload;
    public LogLevel level;

    public EventHolder(LogLevel level, EventData payload) {
        this.payload = payload;
        this.level = level;
    }
}
