package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import multime.MultiME;

/**
 * The browser's texts (read once from /unnamed/texts.txt: "n=text" for getText(n), "mn=text" for
 * getMessage(n)), its bookmark list kept in the record store "Bookmarks", and UTF-8.
 */
public class Resources {

	static {
		MultiME.classLoaded("unnamed.Resources");
	}

	/** The bookmarks: Object[]{url, title, icon (byte[] or null), type (Byte, 4 a folder), dir}. */
	public static Vector bookmarks;

	private static Hashtable texts;

	private static final String STORE = "Bookmarks";

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("unnamed.Resources");
	}

	public static void staticSuperCleaningRoutine() {
		bookmarks = null;
		texts = null;
	}

	public static String getText(int n) {
		return text(String.valueOf(n));
	}

	public static String getMessage(int n) {
		return text("m" + n);
	}

	private static String text(String key) {
		if (texts == null) {
			texts = new Hashtable();
			try {
				InputStream in = MultiME.getResourceAsStream(Resources.class, "/unnamed/texts.txt",
						"unnamed.Resources");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				in.close();
				byte[] data = bytes.toByteArray();
				char[] chars = new char[data.length];
				String all = new String(chars, 0, decodeUtf8(data, 0, data.length, chars, 0));
				int start = 0;
				while (start < all.length()) {
					int end = all.indexOf('\n', start);
					if (end < 0) {
						end = all.length();
					}
					String line = all.substring(start, end);
					int eq = line.indexOf('=');
					if (eq > 0 && !line.startsWith("#")) {
						texts.put(line.substring(0, eq), line.substring(eq + 1));
					}
					start = end + 1;
				}
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
		return (String) texts.get(key);
	}

	/** Reads the saved list (start-up). */
	public static void loadBookmarks() {
		bookmarks = new Vector();
		try {
			RecordStore rs = MultiME.openRecordStore(STORE, true, "unnamed.Resources");
			for (int id = 1; id <= rs.getNumRecords(); id++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
				String url = in.readUTF();
				String title = in.readUTF();
				byte[] icon = null;
				int iconLength = in.readInt();
				if (iconLength >= 0) {
					icon = new byte[iconLength];
					in.readFully(icon);
				}
				bookmarks.addElement(new Object[] { url, title, icon, new Byte(in.readByte()), in.readUTF() });
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Saves the list, one record per bookmark, in place of the saved one. */
	public static void saveBookmarks() {
		try {
			try {
				MultiME.deleteRecordStore(STORE, "unnamed.Resources");
			} catch (RecordStoreNotFoundException e) {
			}
			RecordStore rs = MultiME.openRecordStore(STORE, true, "unnamed.Resources");
			for (int i = 0; i < bookmarks.size(); i++) {
				Object[] entry = (Object[]) bookmarks.elementAt(i);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF((String) entry[0]);
				out.writeUTF((String) entry[1]);
				byte[] icon = (byte[]) entry[2];
				out.writeInt(icon == null ? -1 : icon.length);
				if (icon != null) {
					out.write(icon);
				}
				out.writeByte(((Byte) entry[3]).byteValue());
				out.writeUTF((String) entry[4]);
				byte[] record = bytes.toByteArray();
				rs.addRecord(record, 0, record.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes len chars from src[off] as UTF-8 to dst[dstOff] (at most 3 bytes a char).
	 * @param modified Java's modified UTF-8: char 0 as two bytes
	 * @return the number of bytes written
	 */
	public static int encodeUtf8(char[] src, int off, int len, byte[] dst, int dstOff,
			boolean modified) {
		int p = dstOff;
		for (int i = off; i < off + len; i++) {
			char c = src[i];
			if (c < 0x80 && (c != 0 || !modified)) {
				dst[p++] = (byte) c;
			} else if (c < 0x800) {
				dst[p++] = (byte) (0xC0 | c >> 6);
				dst[p++] = (byte) (0x80 | c & 0x3F);
			} else {
				dst[p++] = (byte) (0xE0 | c >> 12);
				dst[p++] = (byte) (0x80 | c >> 6 & 0x3F);
				dst[p++] = (byte) (0x80 | c & 0x3F);
			}
		}
		return p - dstOff;
	}

	/**
	 * Reads len bytes of UTF-8 from src[off] into dst[dstOff].
	 * @return the number of chars read
	 */
	public static int decodeUtf8(byte[] src, int off, int len, char[] dst, int dstOff) {
		int p = dstOff;
		for (int i = off; i < off + len;) {
			int b = src[i++] & 0xFF;
			if (b < 0x80) {
				dst[p++] = (char) b;
			} else if (b < 0xE0) {
				dst[p++] = (char) ((b & 0x1F) << 6 | src[i++] & 0x3F);
			} else {
				dst[p++] = (char) ((b & 0x0F) << 12 | (src[i++] & 0x3F) << 6 | src[i++] & 0x3F);
			}
		}
		return p - dstOff;
	}
}
