/*
 * Buffers typed characters in a 60-slot ring. pressKey and holdKey turn a key code into a
 * character and push it with state 0 for a press or 1 for a held key, and nextChar takes the
 * oldest one back, returning 8 when nothing is waiting. The public buffer methods are
 * synchronized, so a push and a read never interleave on readPos and writePos.
 */
package unnamed;

public final class TextInput {

    public byte currentKey;
    public char currentChar;
    public boolean enabled = true;
    public boolean repeat = true;
    public boolean hasData = false;
    public short readPos;
    public short writePos;
    public byte[] keyBuffer;
    public char[] charBuffer;
    public boolean locked = false;

    public TextInput(String input) {
        parseTable(input);
    }

    private void parseTable(String input) {
        char[][] rows = new char[10][];
        // The input splits on '^' into up to 10 rows, and a null part becomes an empty row.
        String[] parts = StringUtil.split(input, '^');

        for (int i = 0; i < rows.length; ++i) {
            String s;
            if ((s = parts[i]) != null) {
                rows[i] = new char[s.length()];

                for (int j = 0; j < s.length(); ++j) {
                    rows[i][j] = s.charAt(j);
                }
            } else {
                rows[i] = new char[0];
            }
        }

        allocate(rows, 60);
        locked = false;
    }

    public final synchronized void clearBuffer() {
        // Drops unread characters by moving the read position up to the write position.
        readPos = writePos;
        hasData = false;
    }

    private void allocate(char[][] mapping, int capacity) {
        writePos = 0;
        readPos = 0;
        keyBuffer = new byte[capacity];
        charBuffer = new char[capacity];
        hasData = false;
    }

    public final synchronized char nextChar() {
        if (!hasData) {
            return 8;
        }

        currentKey = keyBuffer[readPos];
        currentChar = charBuffer[readPos];
        advanceRead();
        return currentChar;
    }

    public final synchronized void pressKey(int keyCode) {
        if (!enabled || locked) {
            return;
        }

        int digit;
        if ((digit = digitValue(keyCode)) != -1) {
            push((byte) 0, "0123456789".charAt(digit));
        } else {
            char c;

            // A result of 8 from FontTable means the key has no character, so nothing is pushed.
            if ((c = FontTable.charAt(keyCode)) == 8) {
                return;
            }

            push((byte) 0, c);
        }
    }

    public final synchronized void holdKey(int keyCode) {
        if (!repeat | locked) {
            return;
        }

        int digit;
        if ((digit = digitValue(keyCode)) != -1) {
            push((byte) 1, "0123456789".charAt(digit));
        } else {
            char c;

            if ((c = FontTable.charAt(keyCode)) == 8) {
                return;
            }

            push((byte) 1, c);
        }
    }

    /**
     * Key codes 48 to 57 are the character codes of '0' to '9'.
     */
    private static int digitValue(int keyCode) {
        switch (keyCode) {
            case 48: return 0;
            case 49: return 1;
            case 50: return 2;
            case 51: return 3;
            case 52: return 4;
            case 53: return 5;
            case 54: return 6;
            case 55: return 7;
            case 56: return 8;
            case 57: return 9;
            default: return -1;
        }
    }

    private void push(byte keyState, char ch) {
        keyBuffer[writePos] = keyState;
        charBuffer[writePos] = ch;
        ++writePos;

        // If 60 characters arrive without a read, writePos laps readPos and the oldest unread
        // entries are overwritten.
        if (writePos == charBuffer.length) {
            writePos = 0;
        }

        hasData = true;
    }

    private void advanceRead() {
        ++readPos;

        if (readPos == charBuffer.length) {
            readPos = 0;
        }

        // The buffer counts as empty once the read position catches up with the write position.
        hasData = readPos != writePos;
    }
}
