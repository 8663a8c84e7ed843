/*
 * Plays frame animations cut from one sprite sheet. Each frame is one packed int in frameInfo. It
 * names a source rectangle in frameSources, gives a signed x and y offset, and holds a delay in
 * tens of milliseconds. The byte-record constructor fills both arrays, while the loadSequence
 * methods replace only frameInfo and reuse the existing frameSources. frameAtTime turns a clock
 * value into a frame index by walking the delays from startTime. drawFrame clips to that frame's
 * rectangle and draws the sheet at offsetX/offsetY, through a Nokia DirectGraphics transform when
 * one is set.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    public long startTime;
    public Bitmap sheet;
    /**
     * Each entry packs source x, source y, width and height, one unsigned byte each from the low
     * byte up.
     */
    public int[] frameSources;
    /**
     * Each entry packs the source index (byte 0), signed x and y offsets (bytes 1 and 2) and the
     * delay in tens of milliseconds (byte 3).
     */
    public int[] frameInfo;
    public int offsetX;
    public int offsetY;
    public boolean looping;
    public int transform;
    public DirectGraphics directGraphics;
    /**
     * Sum of all frame delays in milliseconds; frameAtTime wraps or stops at this length.
     */
    public long totalDuration;

    /**
     * Reads a count byte at dataOffset, then count records of 6 bytes each; every frame gets the
     * same delay.
     */
    public Animation(Bitmap sheet, byte[] data, int dataOffset, int delay, int mirrorFlag) {
        this.startTime = 0L;

        this.transform = 0;

        this.totalDuration = 0L;

        this.sheet = sheet;

        byte count = data[0 + dataOffset];

        this.frameSources = new int[count];
        this.frameInfo = new int[count];
        this.looping = true;
        // Delays above 30 are taken as milliseconds and scaled to tens, e.g. 150 becomes 15;
        // values up to 30 are kept as tens of milliseconds.
        if (delay > 30) {
            delay = (byte)(delay / 10);
        }

        // When mirrorFlag is 0 every frame's y offset is raised by 32, wrapping within the byte
        // since only its low 8 bits are stored.
        int yOffset = mirrorFlag == 0 ? 32 : 0;


        // Each frame record is 6 bytes: 4 bytes of source rectangle, then x and y offsets
        int idx = 1 + dataOffset;
        for (int i = 0; i < count; i++){
            frameSources[i] = (0xFF & data[(idx + 0)])
                    | ((0xFF & data[(idx + 1)]) << 8)
                    | ((0xFF & data[(idx + 2)]) << 16)
                    | ((0xFF & data[(idx + 3)]) << 24);
            frameInfo[i] = (byte)i
                    | ((0xFF & (data[(idx + 4)] + 0)) << 8)
                    | ((0xFF & (data[(idx + 5)] + yOffset)) << 16)
                    | (delay << 24);
            idx += 6;
        }

        // For example, 4 frames with delay 15 give 4 * 150 = 600 ms.
        this.totalDuration = (frameInfo.length * (delay * 10));
    }

    public Animation() {
        this.startTime = 0L;

        this.transform = 0;

        this.totalDuration = 0L;
    }

    public final boolean hasTransform() {
        return this.transform != 0;
    }

    public final void clearTransform() {
        this.transform = 0;
    }

    /**
     * Replaces only frameInfo, so frameSources must already hold the rectangles the source indices
     * point to. Each row is {source index, x, y, delay in tens of ms}.
     */
    private void setFrames(int[][] frames) {
        this.looping = true;
        this.frameInfo = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            this.frameInfo[i] = packFrame(frames[i]);
        }
        this.totalDuration = 0L;
        for (int i = 0; i < frames.length; i++) {
            this.totalDuration += frames[i][3] * 10;
        }
    }

    // Packs source index, x, y and delay into one int, one byte each
    private static int packFrame(int[] frame) {
        // Negative offsets survive the masking: -18 becomes 0xEE in byte 1 and signedByteAt reads
        // it back as -18. Offsets must lie in -128..127 and delays in 0..255.
        return 0x000000FF & frame[0]
                | 0x0000FF00 & frame[1] << 8
                | 0x00FF0000 & frame[2] << 16
                | 0xFF000000 & frame[3] << 24;
    }

    /**
     * Returns byte byteIdx (0 is the lowest) as 0..255; the mask also drops the sign bits the
     * arithmetic shift spreads for byte 3.
     */
    public static int byteAt(int frame, int byteIdx) {
        return 0xFF & frame >> (byteIdx << 3);
    }

    /**
     * Same byte read as -128..127, used for the frame offsets.
     */
    public static byte signedByteAt(int frame, int byteIdx) {
        return (byte)(0xFF & frame >> (byteIdx << 3));
    }

    /**
     * Width comes from byte 2 of the frameSources entry that the frame's source index selects.
     */
    public final int getWidth(int frameId) {
        return byteAt(this.frameSources[byteAt(this.frameInfo[frameId], 0)], 2);
    }

    public final int getHeight(int frameId) {
        return byteAt(this.frameSources[byteAt(this.frameInfo[frameId], 0)], 3);
    }

    private int getX(int frameId) {
        return signedByteAt(this.frameInfo[frameId], 1);
    }

    private int getY(int frameId) {
        return signedByteAt(this.frameInfo[frameId], 2);
    }

    /**
     * newDelay is in milliseconds and truncated to tens, e.g. 155 stores 15 and adds 150 ms per
     * frame to totalDuration; offsets and source indices are kept.
     */
    public final void setDelay(int newDelay) {
        int delay = newDelay / 10;
        this.totalDuration = 0L;
        for (int i = 0; i < this.frameInfo.length; i++) {
            this.frameInfo[i] = (this.frameInfo[i] & 0x00FFFFFF | delay << 24);
            this.totalDuration += delay * 10;
        }
    }

    /**
     * GameScreen.offsetX and offsetY are read once, at call time, and built into the offsets, so
     * later changes to them need a reload. Here six frames of 1000 ms make 6000 ms.
     */
    public final void loadSequence1() {
        setFrames(new int[][]{{0, -18 + GameScreen.offsetX, -21 + GameScreen.offsetY, 100}, {1, -18 + GameScreen.offsetX, -21 + GameScreen.offsetY, 100}, {2, -4 + GameScreen.offsetX, -8 + GameScreen.offsetY, 100}, {3, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 100}, {4, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 100}, {5, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 100}});
    }





    public final void loadSequence2() {
        setFrames(new int[][]{{0, -15 + GameScreen.offsetX, 22 + GameScreen.offsetY, 10}, {1, -10 + GameScreen.offsetX, 22 + GameScreen.offsetY, 10}, {2, -5 + GameScreen.offsetX, 18 + GameScreen.offsetY, 10}});
    }

    public final void loadSequence3() {
        setFrames(new int[][]{{0, 2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {1, 4 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {2, 9 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}});
    }

    public final void loadSequence4() {
        // Unlike the other sequences, these offsets do not include GameScreen.offsetX and offsetY.
        setFrames(new int[][]{{0, 2, 0, 10}, {1, 4, 0, 10}, {2, 5, 0, 10}, {3, 7, 0, 10}, {4, 8, 0, 10}, {5, 8, 0, 10}, {6, 6, 0, 10}, {7, 4, 0, 10}, {8, 3, 0, 10}});
    }

    public final void loadSequence5() {
        setFrames(new int[][]{{0, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}, {1, GameScreen.offsetX, 0 + GameScreen.offsetY, 15}, {2, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}, {3, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}});
    }

    public final void loadSequence6() {
        setFrames(new int[][]{{0, 4 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}, {1, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}});
    }

    public final void loadSequence7() {
        setFrames(new int[][]{{0, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}, {1, -3 + GameScreen.offsetX, 0 + GameScreen.offsetY, 15}});
    }

    public final void loadSequence8() {
        setFrames(new int[][]{{0, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {1, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {2, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {3, -1 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}});
    }

    public final void loadSequence9() {
        setFrames(new int[][]{{0, 1 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {1, 1 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {2, 3 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {3, -2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}});
    }

    public final void loadSequence10() {
        setFrames(new int[][]{{0, 2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {1, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {2, 4 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {3, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}});
    }

    public final void loadSequence11() {
        setFrames(new int[][]{{0, 0 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {1, 2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}, {2, 2 + GameScreen.offsetX, 0 + GameScreen.offsetY, 10}});
    }

    /**
     * Returns false only when frameAtTime yields -1.
     */
    public final boolean drawAtTime(Graphics g, long time) {
        return drawFrame(g, frameAtTime(time));
    }


    /**
     * The position stays in offsetX and offsetY and also applies to later drawFrame and drawAtTime
     * calls.
     */
    public final void drawAt(Graphics g, int frameId, int posX, int posY) {
        this.offsetX = posX;
        this.offsetY = posY;
        drawFrame(g, frameId);
    }

    public final boolean drawFrame(Graphics g, int frameId) {
        if (frameId == -1) {
            return false;
        }
        int src = byteAt(this.frameInfo[frameId], 0);
        // Saves the caller's clip so it can be restored after drawing.
        int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        // Narrows the clip to the frame's destination rectangle, so only the source region of the
        // whole sheet shows.
        g.clipRect(getX(frameId) + this.offsetX, getY(frameId) + this.offsetY,
                byteAt(this.frameSources[src], 2),
                byteAt(this.frameSources[src], 3));
        if (this.transform != 0) {
            this.directGraphics = DirectUtils.getDirectGraphics(g);
            // The sheet is shifted left and up by the source x and y, which puts the source
            // rectangle at the destination; anchor 0 means top-left in MIDP.
            this.directGraphics.drawImage(this.sheet.image, getX(frameId) -
                    byteAt(this.frameSources[src], 0) + this.offsetX, getY(frameId) -
                    byteAt(this.frameSources[src], 1) + this.offsetY, 0, this.transform);
        } else {
            g.drawImage(this.sheet.image, getX(frameId) -
                    byteAt(this.frameSources[src], 0) + this.offsetX, getY(frameId) -
                    byteAt(this.frameSources[src], 1) + this.offsetY, 0);
        }
        // Restores the saved clip so later drawing by the caller is not cut to this frame.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        return true;
    }



    /**
     * With three frames of delay 10 (100 ms each): elapsed 250 passes accum 100 and 200 and stops
     * at 300, giving frame 2. Elapsed exactly 100 stays on frame 0, and elapsed 0 or negative
     * gives frame 0.
     */
    public final int frameAtTime(long now) {
        long elapsed = (now - this.startTime);
        // Past the end, a non-looping animation holds its last frame and a looping one wraps, e.g.
        // elapsed 700 of 300 becomes 100.
        if (elapsed > this.totalDuration) {
            if (!this.looping) {
                return this.frameInfo.length - 1;
            }
            elapsed %= this.totalDuration;
        }
        int frameId = -1;
        int accum = 0;
        do {
            frameId++;
            accum += byteAt(this.frameInfo[frameId], 3) * 10;
        } while (elapsed > accum);
        return frameId;
    }
}
