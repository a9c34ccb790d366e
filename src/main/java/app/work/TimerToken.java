/*
 * Names one piece of started work for TokenTimer: the key its timeout runnable is kept under.
 */
package app.work;

public class TimerToken {
}
