/*
 * The side a delivered event came from (the monitor or sensor that raised it), passed to the
 * listener along with the event.
 */
package lifecycle;

public interface ListenerCallback {
}
