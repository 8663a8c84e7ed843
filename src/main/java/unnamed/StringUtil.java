/*
 * Keeps the shared string table, splits text on one character, draws random ints, and saves short
 * texts in MIDP record stores. loadText reads a resource through ResourceCache, decodes it as
 * UTF-8 and splits it into lines with split. read and store keep one text per key in record 1 of a
 * store named by that key. All members are static, so every caller shares the table and the random
 * source.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The text table, string splitting, random numbers and the text records kept across runs.
 */
public final class StringUtil {

    public static String[] strings;
    private static final Random random = new Random();

    /**
     * Fills strings from a UTF-8 text resource, one string a line.
     */
    public static void loadText(String name) {
        try {
            // Only '\n' splits, so a "\r\n" file leaves '\r' at the end of each string, and a
            // trailing line feed adds an empty last string.
            strings = split(new String(ResourceCache.getInstance().getBytes(name), "UTF-8"), '\n');
        } catch (UnsupportedEncodingException ex) {
            // On failure nothing is assigned, so strings keeps its earlier table, or stays null
            // before any load.
            ex.printStackTrace();
        }
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Each separator ends one part, so adjacent separators give empty parts and the result
        // always has one more part than there are separators.
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added: "a\nb\n" gives {"a", "b", ""} and ""
        // gives {""}.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * 0 to n - 1.
     */
    public static int randomInt(int n) {
        // Masking the sign bit makes the value non-negative before the modulo, so n = 6 gives 0 to
        // 5; n = 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * from to to, both included.
     */
    public static int randomRange(int from, int to) {
        // For 3 to 5 the count is 5 - 3 + 1 = 3, so randomInt gives 0 to 2 and the result is 3 to
        // 5.
        return from + randomInt(to - from + 1);
    }

    /**
     * The text stored under key, or null when there is none.
     */
    public static String read(String key) {
        try {
            // false opens only an existing store; a missing key throws, and the catch below turns
            // that into null.
            RecordStore store = RecordStore.openRecordStore(key, false);
            try {
                byte[] data = store.getRecord(1);
                return data == null ? "" : new String(data, "UTF-8");
            } finally {
                // The close runs in finally, so the store is closed on the return path and when
                // getRecord throws.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static void store(String key, String value) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            byte[] data = value.getBytes("UTF-8");
            // A new store has no records, so the first save adds one, which gets record ID 1;
            // later saves overwrite that record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
