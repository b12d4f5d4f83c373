/*
 * Console logging and number formatting shared by every part: log lines carry a short tag,
 * reports are messages meant for the user, and errors and warnings go to standard error.
 */
package hal8999.util;

public final class HexFormat {
	private HexFormat() {
	}

	public static void println(String text) {
		System.out.println(text);
	}

	public static void report(String title, String message) {
		System.out.println("[" + title + "] " + message);
	}

	public static void log(String tag, String message) {
		System.out.println(tag + " " + message);
	}

	public static void logError(String message, Throwable cause) {
		System.err.println(message == null ? cause.toString() : message + " : " + cause);
	}

	public static void error(String tag, Exception cause) {
		System.err.println(tag + " ERROR : " + cause.getMessage());
	}

	public static void warn(String tag, Exception cause) {
		System.err.println(tag + " WARNING : " + cause.getMessage());
	}

	/**
	 * Upper-case hexadecimal of the low bytes of value, two digits a byte: hex(59584, 2) is E8C0.
	 */
	public static String hex(int value, int bytes) {
		String text = Integer.toHexString(value).toUpperCase();
		int digits = bytes * 2;
		if (text.length() > digits) {
			return text.substring(text.length() - digits);
		}
		return "0".repeat(digits - text.length()) + text;
	}

	/**
	 * The eight low bits, most significant first: binary(5) is 00000101.
	 */
	public static String binary(int value) {
		String text = Integer.toBinaryString((value & 0xFF) | 0x100);
		return text.substring(1);
	}
}
