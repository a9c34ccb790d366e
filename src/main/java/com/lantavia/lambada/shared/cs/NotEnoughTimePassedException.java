/*
 * Thrown by a throttled job that was asked to run before its interval passed; it carries how many
 * milliseconds are left and the interval, so the caller can schedule the next try.
 */
package com.lantavia.lambada.shared.cs;

public class NotEnoughTimePassedException extends Exception {
    public final long howMuchTimeLeft;
    public final long repeatInterval;

    public NotEnoughTimePassedException(long howMuchTimeLeft, long repeatInterval) {
        super("Not enough time passed: " + howMuchTimeLeft + " ms left of " + repeatInterval + " ms");
        this.howMuchTimeLeft = howMuchTimeLeft;
        this.repeatInterval = repeatInterval;
    }

    public long getHowMuchTimeLeft() {
        return howMuchTimeLeft;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }
}
