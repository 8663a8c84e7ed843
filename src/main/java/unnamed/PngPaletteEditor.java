/*
 * Rewrites colours in the PLTE chunk of a PNG held in a byte array, in place, and updates that
 * chunk's CRC-32 so the image still decodes. patchPalette walks the chunks and calls crc32, which
 * builds its lookup table on first use.
 */
package unnamed;

public final class PngPaletteEditor {
    private static int[] crcTable;

    /**
     * Each entry is {palette index, red, green, blue}; returns false when no PLTE chunk is found.
     */
    public static boolean patchPalette(byte[] pngBytes, short[][] entries)
    {
        // Starts after the 8-byte PNG signature.
        int idx = 8;
        while (idx < pngBytes.length) {
            int chunkLen = ((pngBytes[(idx)] & 0xFF) << 24) +
                    ((pngBytes[(idx + 1)] & 0xFF) << 16) +
                    ((pngBytes[(idx + 2)] & 0xFF) << 8) +
                    (pngBytes[(idx + 3)] & 0xFF);
            // Chunk type "PLTE"
            if ((pngBytes[(idx + 4)] == 80) &&
                    (pngBytes[(idx + 5)] == 76) &&
                    (pngBytes[(idx + 6)] == 84) &&
                    (pngBytes[(idx + 7)] == 69))
            {
                int off = idx + 8;
                for (int i = 0; i < entries.length; i++) {
                    // Each palette entry takes 3 bytes, so index 2 starts 6 bytes into the chunk
                    // data.
                    pngBytes[(off + entries[i][0] * 3)] = (byte)(entries[i][1] & 0xFF);
                    pngBytes[(off + entries[i][0] * 3 + 1)] = (byte)(entries[i][2] & 0xFF);
                    pngBytes[(off + entries[i][0] * 3 + 2)] = (byte)(entries[i][3] & 0xFF);
                }
                // The CRC covers the chunk type and data but not the length field.
                long crc = crc32(pngBytes, idx + 4, chunkLen + 4);
                idx += 8 + chunkLen;
                pngBytes[(idx)] = (byte)((crc & 0xFF000000) >> 24);
                pngBytes[(idx + 1)] = (byte)((crc & 0xFF0000) >> 16);
                pngBytes[(idx + 2)] = (byte)((crc & 0xFF00) >> 8);
                pngBytes[(idx + 3)] = (byte)(crc & 0xFF);
                return true;
            }

            // Skips the length and type (8 bytes), the data and the 4-byte CRC.
            idx += 8 + chunkLen + 4;
        }
        return false;
    }

    private static long crc32(byte[] buffer, int offset, int length)
    {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                int k = 8;
                for (; --k >= 0; c = (c & 0x1) != 0 ? 0xEDB88320 ^ c >>> 1 :
                        c >>> 1);
                crcTable[n] = c;
            }
        }

        int c = -1;
        int i = offset;
        while (--length >= 0)
            c = crcTable[((c ^ buffer[i++]) & 0xFF)] ^ c >>> 8;
        // Final inversion, widened to an unsigned 32-bit value.
        return (c ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }
}
