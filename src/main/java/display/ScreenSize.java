/*
 * Screen size in pixels. topLimit is the height below which a chat's input field sits: the lower
 * half of the screen.
 */
package display;

public class ScreenSize {
    public final int width;
    public final int height;
    public final int topLimit;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.topLimit = height / 2;
    }
}
