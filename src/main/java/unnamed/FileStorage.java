package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import multime.MultiME;

/**
 * One file of the data folder at a time, over JSR-75: open("/root/dir/name") names it as
 * file:///root/dir/name.
 */
public class FileStorage {

	static {
		MultiME.classLoaded("unnamed.FileStorage");
	}

	/**
	 * Null until the first open; each open replaces it.
	 */
	private FileConnection file;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("unnamed.FileStorage");
	}

	public static void staticSuperCleaningRoutine() {
	}

	public void open(String path) throws IOException {
		if (file != null) {
			file.close();
		}
		file = (FileConnection) Connector.open("file://" + path);
	}

	public boolean exists() {
		return file.exists();
	}

	public long length() throws IOException {
		return file.fileSize();
	}

	public byte[] readAll() throws IOException {
		// The array is sized from fileSize, cast to int, and readFully then fills it exactly.
		byte[] data = new byte[(int) file.fileSize()];
		DataInputStream in = file.openDataInputStream();
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	/** Makes the file hold exactly data. */
	public void write(byte[] data) throws IOException {
		// Truncating to 0 first keeps a longer old content from leaving bytes after the new data;
		// a missing file is created instead.
		if (file.exists()) {
			file.truncate(0);
		} else {
			file.create();
		}
		OutputStream out = file.openOutputStream();
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
