/*
 * Exercises ByteStrings' in-place edits of zero-terminated byte buffers. Each case builds a
 * 48-byte buffer with text(), applies appends, inserts, deletes and resets, and reads the result
 * back through str(), which stops at the length ByteStrings reports.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The zero-terminated text edits every menu row, HUD line and box score is built with (ByteStrings). */
public class ByteStringsTest {

    private static byte[] text(String s) {
        // Zero-filled, so the copied text is terminated and later edits have room to grow.
        byte[] b = new byte[48];
        System.arraycopy(s.getBytes(), 0, b, 0, s.length());
        return b;
    }

    private static String str(byte[] b) {
        return new String(b, 0, ByteStrings.length(b));
    }

    @Test
    public void numbersAppendAndInsertWithoutLeadingZeros() {
        byte[] b = text("");
        for (int v : new int[] {0, 7, 40, 105, 999}) {
            ByteStrings.appendInt(b, v);
            ByteStrings.appendChar(b, (byte) ' ');
        }
        ByteStrings.appendShort(b, (short) 12);
        ByteStrings.appendByte(b, (byte) 3);
        // The short 12 and the byte 3 are appended with no space between them, hence 123.
        assertEquals("0 7 40 105 999 123", str(b));

        b = text("ab");
        ByteStrings.insertInt(b, 1, 0);
        assertEquals("a0b", str(b));
        ByteStrings.insertInt(b, 0, 40);
        assertEquals("40a0b", str(b));
        // Index 5 is the current length, so inserting there acts as an append.
        ByteStrings.insertInt(b, 5, 305);
        assertEquals("40a0b305", str(b));
    }

    @Test
    public void stringEdits() {
        byte[] b = text("stale text");
        ByteStrings.setString(b, text("Home"));
        ByteStrings.appendString(b, text(" 2"));
        assertEquals("Home 2", str(b));
        assertEquals(6, ByteStrings.length(b));
        ByteStrings.insertChar(b, 0, (byte) '>');
        ByteStrings.insertString(b, 5, text("team"));
        assertEquals(">Hometeam 2", str(b));
        assertEquals(9, ByteStrings.indexOfChar(b, (byte) ' '));
        assertEquals(-1, ByteStrings.indexOfChar(b, (byte) '%'));
        // Removes the four bytes from index 1, the word Home.
        ByteStrings.deleteRange(b, 1, 4);
        assertEquals(">team 2", str(b));
        ByteStrings.setChar(b, (byte) 13);
        assertEquals("\r", str(b));
        ByteStrings.clear(b);
        assertEquals(0, ByteStrings.length(b));
        // With no zero byte, the length is the whole array.
        assertEquals(3, ByteStrings.length(new byte[] {1, 2, 3}));
    }
}
