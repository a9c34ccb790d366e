/*
 * Receives the work whose time ran out, with the reason code TokenTimer gives (3: timed out).
 */
package app.work;

public interface TimeoutLauncher {
    void launch(TimerToken token, int reason);
}
