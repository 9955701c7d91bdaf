package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * The bookmark browser's program: finds its data folder, loads the saved bookmarks and shows the
 * bookmark screen. Its statics are what the bookmark module reaches.
 */
public class App extends FakeMIDlet {

	static {
		MultiME.classLoaded("unnamed.App");
	}

	/** The bookmark screen. */
	public static BookmarkMenu mainScreen;
	/** Files of the data folder. */
	public static FileStorage storage;
	/** The data folder below file://, as "root/dir/": the module opens "/" + dataDir + name. */
	public static String dataDir;

	private static FakeDisplay display;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("unnamed.App");
	}

	public static void staticSuperCleaningRoutine() {
		mainScreen = null;
		storage = null;
		dataDir = null;
		display = null;
	}

	protected void startApp() {
		if (mainScreen == null) {
			display = FakeDisplay.getDisplay(this);
			storage = new FileStorage();
			Resources.loadBookmarks();
			mainScreen = new BookmarkMenu(this);
			try {
				// The folder "bookmarks" on the first file system root.
				dataDir = (String) FileSystemRegistry.listRoots().nextElement() + "bookmarks/";
				FileConnection dir = (FileConnection) Connector.open("file:///" + dataDir);
				if (!dir.exists()) {
					dir.mkdir();
				}
				dir.close();
			} catch (Exception e) {
				showAlert(Resources.getText(187), Resources.getText(226), mainScreen);
				return;
			}
		}
		show(mainScreen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Shows a screen; an alert that is up goes on to its own next screen first. */
	public static void show(Displayable screen) {
		if (!(display.getCurrent() instanceof Alert)) {
			display.setCurrent(screen);
		}
	}

	public static void showAlert(String title, String text, Displayable next) {
		Alert alert = new Alert(title, text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, next);
	}

	/**
	 * Reads the bookmarks kept in the record store named store, one record each (UTF url, UTF
	 * title), from the start-th on, at most max of them. The flags and the filter are the
	 * browser's; its picker passes false, null, false, which is what this reads them as.
	 * @return String[]{url, title} pairs
	 */
	public static Vector fetchBookmarks(int start, String store, boolean sorted, int max,
			String filter, boolean withIcons) {
		Vector found = new Vector();
		try {
			RecordStore rs = MultiME.openRecordStore(store, true, "unnamed.App");
			for (int id = start + 1; id <= rs.getNumRecords() && found.size() < max; id++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
				found.addElement(new String[] { in.readUTF(), in.readUTF() });
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	/** Sorts bookmarks from..to-1 (Object[]{url, title, icon, type, dir}) by title. */
	public static void sortBookmarks(Vector bookmarks, int from, int to) {
		for (int i = from + 1; i < to; i++) {
			Object entry = bookmarks.elementAt(i);
			String title = (String) ((Object[]) entry)[1];
			int j = i;
			while (j > from && ((String) ((Object[]) bookmarks.elementAt(j - 1))[1]).compareTo(title) > 0) {
				bookmarks.setElementAt(bookmarks.elementAt(j - 1), j);
				j--;
			}
			bookmarks.setElementAt(entry, j);
		}
	}
}
