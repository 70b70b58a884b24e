// helpers for zero-terminated byte strings
public final class ByteStrings {
	/**
	 * Copies src up to its first zero byte onto the end of buf and writes a new terminator, so buf
	 * needs room for both lengths plus one byte.
	 */
	public static final void appendString(byte[] buf, byte[] src) {
		int srcLen = length(src);
		int pos = length(buf);
		System.arraycopy(src, 0, buf, pos, srcLen);
		buf[pos + srcLen] = 0;
	}

	/**
	 * Needs two free bytes after the current text: one for c and one for the terminator.
	 */
	public static final void appendChar(byte[] buf, byte c) {
		int pos = length(buf);
		buf[pos] = c;
		buf[pos + 1] = 0;
	}

	public static final void setString(byte[] buf, byte[] src) {
		buf[0] = 0;
		appendString(buf, src);
	}

	public static final void setChar(byte[] buf, byte c) {
		buf[0] = c;
		buf[1] = 0;
	}

	// appends up to three decimal digits without leading zeros
	public static final void appendInt(byte[] buf, int value) {
		int pos = length(buf);
		byte ones = (byte)(value % 10);
		byte tens = (byte)(value % 100 / 10);
		byte hundreds = (byte)(value % 1000 / 100);
		// Each digit is written at pos, but pos only moves past a nonzero leading digit, so later
		// digits overwrite leading zeros: 205 gives "205" and 7 gives "7". Only value % 1000 is
		// written, so 1234 gives "234".
		buf[pos] = (byte)(48 + hundreds);
		if (hundreds > 0) pos++;
		buf[pos] = (byte)(48 + tens);
		if (hundreds > 0 || tens > 0) pos++;
		buf[pos] = (byte)(48 + ones);
		pos++;
		buf[pos] = 0;
	}

	public static final void appendShort(byte[] buf, short val) {
		appendInt(buf, val);
	}

	public static final void appendByte(byte[] buf, byte val) {
		appendInt(buf, val);
	}

	public static final void insertChar(byte[] buf, int pos, byte c) {
		// The + 1 moves the terminator along with the tail.
		System.arraycopy(buf, pos, buf, pos + 1, length(buf) - pos + 1);
		buf[pos] = c;
	}

	public static final void insertString(byte[] buf, int pos, byte[] src) {
		int srcLen = length(src);
		// Opens a gap of srcLen bytes, terminator included, and fills it with src without src's
		// own terminator.
		System.arraycopy(buf, pos, buf, pos + srcLen, length(buf) - pos + 1);
		System.arraycopy(src, 0, buf, pos, srcLen);
	}

	public static final void insertInt(byte[] buf, int pos, int value) {
		int len = length(buf);
		byte ones = (byte)(value % 10);
		byte tens = (byte)(value % 100 / 10);
		byte hundreds = (byte)(value % 1000 / 100);
		// Uses the same digit split as appendInt and takes the widest branch whose top digit is
		// nonzero, so 42 opens a two-byte gap.
		if (hundreds > 0) {
			System.arraycopy(buf, pos, buf, pos + 3, len - pos + 1);
			buf[pos] = (byte)(48 + hundreds);
			buf[pos + 1] = (byte)(48 + tens);
			buf[pos + 2] = (byte)(48 + ones);
		} else if (tens > 0) {
			System.arraycopy(buf, pos, buf, pos + 2, len - pos + 1);
			buf[pos] = (byte)(48 + tens);
			buf[pos + 1] = (byte)(48 + ones);
		} else {
			System.arraycopy(buf, pos, buf, pos + 1, len - pos + 1);
			buf[pos] = (byte)(48 + ones);
		}
	}

	public static final void clear(byte[] buf) {
		buf[0] = 0;
	}

	public static final int indexOfChar(byte[] buf, byte c) {
		int len = length(buf);
		for (int i = 0; i < len; i++) {
			if (buf[i] == c) return i;
		}
		return -1;
	}

	public static final void deleteRange(byte[] buf, int start, int count) {
		// Pulls the tail, terminator included, over the removed bytes; start + count must not
		// exceed the current length.
		System.arraycopy(buf, start + count, buf, start, length(buf) - (start + count) + 1);
	}

	public static final int length(byte[] buf) {
		// Stops at the first zero byte or at the array end, so an array with no zero counts as
		// full.
		int i = 0;
		while (i < buf.length && buf[i] != 0) i++;
		return i;
	}
}
