/*
 * The two kinds of foreground statistics kept: short term and long term, with their stored ids.
 */
package common;

public enum StatsType {
    SHORT_TERM(0),
    LONG_TERM(1);

    private final int id;

    StatsType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
