/*
 * Two screen states with fixed int codes, 0 for off and 1 for on and unlocked, independent of
 * declaration order.
 */
package app.screen;

public enum ScreenState{
    SCREEN_STATE_OFF(0),
    SCREEN_STATE_ON_AND_UNLOCKED(1);

    private final int value;

    ScreenState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
