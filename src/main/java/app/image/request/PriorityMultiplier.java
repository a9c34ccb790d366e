/*
 * Three priority levels, each with a fixed float factor: 0.5 for low, 1.0 for normal and 1.5 for
 * high.
 */
package app.image.request;

public enum PriorityMultiplier {
    LOW(0.5f),
    NORMAL(1.0f),
    HIGH(1.5f);

    private final float multiplier;

    PriorityMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }

    public float getMultiplier() {
        return multiplier;
    }
}
