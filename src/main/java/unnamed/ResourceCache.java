/*
 * Indexes and loads named byte blocks from the numbered resource files /resource.1, /resource.2
 * and so on, through a lazily created singleton. load reads each file's header into parallel
 * arrays of name, file number, offset and length. getData finds a name by linear search and
 * returns the cached bytes or reads them from the file. preload fills the cache for every entry in
 * one pass per file, and discard drops one entry and clears the preloaded flag, so the next
 * preload reads everything again.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

    private static ResourceCache instance;
    private int resourceCount = 0;
    private int size;
    /**
     * Parallel to indexes, offsets and lengths; at most 200 entries across all files.
     */
    public String[] keys;
    private short[] indexes;
    /**
     * Offsets and lengths are unsigned 16-bit values read with readChar, so each is at most 65535
     * bytes.
     */
    private char[] offsets;
    private char[] lengths;
    private byte[][] cache;
    private boolean preloaded = false;

    public static ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
            instance.load();
        }
        return instance;
    }

    public static Image createImage(int width, int height, int color) {
        return DirectUtils.createImage(width, height, color);
    }

    public final Image createBlackImage(int width, int height) {
        return createImage(width, height, 0xff000000);
    }

    private void load() {
        size = 0;
        keys = new String[200];
        indexes = new short[200];
        offsets = new char[200];
        lengths = new char[200];
        cache = new byte[200][];

        short index = 1;
        InputStream stream = this.getClass().getResourceAsStream("/resource." + 1);

        // each resource file starts with (name, offset, length) entries ending in "*EOF*"
        while (stream != null) {
            // The files must be numbered without gaps: the first missing number ends the scan, and
            // resourceCount holds the last number found.
            resourceCount = index;
            DataInputStream data = new DataInputStream(stream);
            while (readEntry(index, data));
            try {
                data.close();
            } catch (IOException ex) {
            }
            ++index;
            stream = this.getClass().getResourceAsStream("/resource." + index);
        }

        int count;
        // The "*EOF*" marker read last stays at keys[size], because readEntry does not advance
        // size for it, so the trimmed arrays hold size + 1 slots while keys and cache keep their
        // 200 slots.
        for (count = 0; count < keys.length && keys[count] != null; ++count);

        short[] newIndexes = new short[count];
        char[] newOffsets = new char[count];
        char[] newLengths = new char[count];

        for (int i = 0; i < newIndexes.length; ++i) {
            newIndexes[i] = indexes[i];
            newOffsets[i] = offsets[i];
            newLengths[i] = lengths[i];
        }

        indexes = newIndexes;
        offsets = newOffsets;
        lengths = newLengths;
    }

    /**
     * Returns false at the marker or on a read error, which ends that file's header.
     */
    private boolean readEntry(short index, DataInputStream stream) {
        try {
            indexes[size] = index;
            keys[size] = stream.readUTF();

            if (keys[size].equals("*EOF*")) {
                return false;
            }

            offsets[size] = stream.readChar();
            lengths[size] = stream.readChar();
            ++size;
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private byte[] getData(String key) {
        int index;

        if ((index = indexOf(key)) == -1) {
            return null;
        }

        return loadEntry(index);
    }

    public final void preload() {
        if (!preloaded) {
            loadExcept(new String[0]);
        }
    }

    private void loadExcept(String[] names) {
        // Every entry is cleared before reloading, so a name passed in ends up uncached even if it
        // was cached before.
        for (int i = 0; i < size && !keys[i].equals("*EOF*"); ++i) {
            cache[i] = null;
        }

        int position = 0;
        int index = 1;
        DataInputStream stream;

        while (index <= resourceCount) {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/resource." + index));

            try {
                // Skips once to the first entry of this file and then reads entries back to back,
                // which relies on each file's data following its header order without gaps.
                stream.skip(offsets[position]);
                int i = position;

                while (i < size) {
                    if (keys[i].equals("*EOF*")) {
                        return;
                    }

                    // The first entry from a later file is remembered as the starting point for
                    // the next file.
                    if (indexes[i] > index) {
                        position = i;
                        break;
                    }

                    byte[] data = new byte[lengths[i]];
                    int bytesRead = stream.read(data);
                    // read may return fewer bytes than asked for, so reading repeats until the
                    // block is full.
                    while (bytesRead < lengths[i]) {
                        bytesRead += stream.read(data, bytesRead, lengths[i] - bytesRead);
                    }

                    if (!contains(names, keys[i])) {
                        cache[i] = data;
                    }
                    ++i;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            } finally {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }

            ++index;
        }

        // Only a full preload, with no names excluded, sets the flag.
        if (names.length == 0) {
            preloaded = true;
        }
    }

    public final void discard(String name) {
        preloaded = false;
        int pos;

        if ((pos = indexOf(name)) != -1) {
            cache[pos] = null;
        }
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    private int indexOf(String name) {
        for (int i = 0; i < size; ++i) {
            if (keys[i] == null) {
                return -1;
            }
            if (name.equals(keys[i])) {
                return i;
            }
        }
        return -1;
    }

    private byte[] loadEntry(int index) {
        // Entries read here are not stored in the cache, so an uncached entry is read from its
        // file on each call.
        if (cache[index] != null) {
            return cache[index];
        }

        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/resource." + indexes[index]));
        byte[] data = new byte[lengths[index]];

        try {
            stream.skip(offsets[index]);
            int totalRead = stream.read(data);

            while (totalRead < lengths[index]) {
                totalRead += stream.read(data, totalRead, lengths[index] - totalRead);
            }

            return data;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
            }
        }
    }

    public final Bitmap getImageData(String name) {
        byte[] data = getData(name);
        // The name has to be in the index, because data.length is read from whatever getData
        // returns.
        return Bitmap.fromBytes(data, 0, data.length);
    }

    public final byte[] getBytes(String name) {
        return getData(name);
    }
}
