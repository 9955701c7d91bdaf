/*
 * Converts bytes to and from the 64-character text encoding with '=' padding; both methods are
 * static and share only the alphabet.
 */
package agent;

import multime.MultiME;

/**
 * Base64, as MRIM carries authorisation texts and as stored passwords are kept.
 */
public class Base64 {
	private static final String ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	static {
		MultiME.classLoaded("agent.Base64");
	}

	public static String encode(byte[] data) {
		StringBuffer sb = new StringBuffer();
		// Each 3-byte group becomes four characters and a short last group is padded, so the
		// single byte 0x4D gives indexes 19 and 16, that is "TQ==".
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) b |= data[i + 2] & 0xff;
			sb.append(ALPHABET.charAt(b >> 18 & 63));
			sb.append(ALPHABET.charAt(b >> 12 & 63));
			sb.append(i + 1 < data.length ? ALPHABET.charAt(b >> 6 & 63) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(b & 63) : '=');
		}
		return sb.toString();
	}

	/**
	 * Characters outside the alphabet, such as line breaks, are skipped; '=' ends the data.
	 */
	public static byte[] decode(String text) {
		// An upper bound, since each four counted characters yield three bytes.
		byte[] out = new byte[text.length() * 3 / 4];
		int length = 0, bits = 0, count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '=') {
				break;
			}
			int value = ALPHABET.indexOf(c);
			if (value < 0) {
				continue;
			}
			bits = bits << 6 | value;
			if (++count == 4) {
				out[length++] = (byte) (bits >> 16);
				out[length++] = (byte) (bits >> 8);
				out[length++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		// Three leftover characters carry 18 bits, whose top 16 are two bytes; two carry 12 bits,
		// whose top 8 are one byte. For "TQ", (19<<6|16)>>4 is 0x4D; a lone character adds
		// nothing.
		if (count == 3) {
			out[length++] = (byte) (bits >> 10);
			out[length++] = (byte) (bits >> 2);
		} else if (count == 2) {
			out[length++] = (byte) (bits >> 4);
		}
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Base64");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
