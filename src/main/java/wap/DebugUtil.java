/*
 * Static helpers that print a line tagged with the caller's class name to standard output, and
 * that render bytes, ints and strings as uppercase hex pairs. hexDump, toHexInt and toHex all
 * build their text from toHexByte, which looks up each nibble in HEX_DIGITS.
 */
package wap;

/**
 * Debug printing helpers of the WAP server.
 */
public final class DebugUtil {
	public static final char[] HEX_DIGITS= "0123456789ABCDEF".toCharArray();

	private DebugUtil() {
	}

	public static final void log(Object src, String msg) {
		System.out.println("[" + src.getClass().getSimpleName() + "] " + msg);
	}

	/**
	 * Prints the first len bytes of b, 16 pairs to a line, so len must not exceed b.length. The i
	 * == len - 1 test flushes a short last line; for example, len 20 prints a line of 16 pairs and
	 * then a line of 4.
	 */
	public static final void hexDump(byte[] b, int len) {
		StringBuffer line= new StringBuffer(64);
		for (int i= 0; i < len; i++) {
			line.append(toHexByte(b[i])).append(' ');
			if (i % 16 == 15 || i == len - 1) {
				System.out.println(line);
				line.setLength(0);
			}
		}
	}

	public static final String toHexByte(byte b) {
		// The shift carries the sign bit in for negative bytes, and & 0x0F removes it: (byte) 0xA5
		// >> 4 is -6, which masks to 10, so the result is "A5".
		return "" + HEX_DIGITS[(b >> 4) & 0x0F] + HEX_DIGITS[b & 0x0F];
	}

	public static final String toHexInt(int i) {
		// Most significant byte first, so 0x01020304 gives "01020304".
		return toHexByte((byte) (i >> 24)) + toHexByte((byte) (i >> 16)) + toHexByte((byte) (i >> 8)) + toHexByte((byte) i);
	}

	public static final String toHex(String s) {
		StringBuffer hex= new StringBuffer(s.length() * 3);
		for (int i= 0; i < s.length(); i++)
			hex.append(toHexByte((byte) s.charAt(i))).append(' ');
		return hex.toString();
	}

	public static final int toUnsigned(byte b) {
		return b & 0xff;
	}
}
