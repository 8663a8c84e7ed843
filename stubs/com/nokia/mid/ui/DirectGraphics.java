package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): draws on a MIDP Graphics.
 * Colours are ARGB.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Manipulation 0 draws the image as it is, FLIP_HORIZONTAL draws it mirrored. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Other manipulations, such as FLIP_VERTICAL and the rotations, are ignored here, unlike
        // Nokia's DirectGraphics.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Fills the polygon in the ARGB colour, blended over what is drawn by its alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int left = Math.max(bound(xPoints, xOffset, nPoints, -1), g.getClipX());
        int top = Math.max(bound(yPoints, yOffset, nPoints, -1), g.getClipY());
        int right = Math.min(bound(xPoints, xOffset, nPoints, 1), g.getClipX() + g.getClipWidth());
        int bottom = Math.min(bound(yPoints, yOffset, nPoints, 1), g.getClipY() + g.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int width = right - left;
        int[] pixels = new int[width * (bottom - top)];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // even-odd rule at the pixel's centre
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi * 2 > y * 2 + 1) != (yj * 2 > y * 2 + 1)
                            && (x + 0.5) < (double) (xj - xi) * (y + 0.5 - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[(y - top) * width + x - left] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
    }

    /** The least (sign -1) or greatest (sign 1) of the values. */
    private static int bound(int[] values, int offset, int count, int sign) {
        int bound = values[offset];
        for (int i = 1; i < count; i++) {
            bound = (values[offset + i] - bound) * sign > 0 ? values[offset + i] : bound;
        }
        return bound;
    }
}
