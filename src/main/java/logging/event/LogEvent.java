package logging.event;

/**
 * Marker for something that can be logged
 */
public interface LogEvent {}
