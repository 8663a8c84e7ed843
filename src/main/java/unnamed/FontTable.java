/*
 * Holds a static key-code-to-character mapper and a fixed 176 by 208 screen size, set at class
 * load.
 */
package unnamed;

public final class FontTable
{
    public static CharMap keyMap;
    public static int screenWidth;
    public static int screenHeight;

    public static char charAt(int keyCode)
    {
        return keyMap.mapKey(keyCode);
    }

    static {
        keyMap = new KeyCodeMapper();
        screenWidth = 176;
        screenHeight = 208;
    }
}
