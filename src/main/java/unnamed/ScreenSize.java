/*
 * Fixed screen size of 176 by 208 pixels, set when the class loads.
 */
package unnamed;

public final class ScreenSize {

    public static int width;
    public static int height;

    static {
        width = 176;
        height = 208;
    }
}
