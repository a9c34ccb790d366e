/*
 * One lock event: its type and the package it concerns (null when none).
 */
package applock.engine;

public class ExtraKey {

    public enum EventType {
        LOCKED_PACKAGE_FOREGROUND,
        NOT_LOCKED_PACKAGE_FOREGROUND,
        REDRAW_SCREEN,
        CONFIG_CHANGED,
        MOVE_TO_FOCUS_VIEW,
        HIDE_NO_FOCUS_VIEW,
        SUCCESSFUL_UNLOCK,
        HIDE_SCREEN
    }

    public final EventType type;
    public final String extra;

    public ExtraKey(EventType type, String extra) {
        this.type = type;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return type + " " + extra;
    }
}
