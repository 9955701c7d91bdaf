package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import multime.MultiME;

/**
 * The bookmark screen (App.mainScreen): the entries of the current folder, a folder opened by
 * choosing it and left by "..". Its menu exports the list (27), imports a file of the data folder
 * (28) and picks from the stored bookmarks; messages show in its ticker.
 */
public class BookmarkMenu extends List implements CommandListener {

	static {
		MultiME.classLoaded("unnamed.BookmarkMenu");
	}

	/** The browser's engine (a stand-in). */
	public Engine engine = new Engine();
	/** The file that import reads, in the data folder. */
	public String fileName = "bookmark.htm";

	private final App app;
	private final BookmarkExporter exporter;
	private final Command exportCommand = new Command(Resources.getText(300), Command.SCREEN, 1);
	private final Command importCommand = new Command(Resources.getText(301), Command.SCREEN, 2);
	private final Command pickCommand = new Command(Resources.getText(302), Command.SCREEN, 3);
	private final Command exitCommand = new Command(Resources.getText(303), Command.EXIT, 4);
	private final Command okCommand = new Command(Resources.getText(154), Command.OK, 1);
	private final Command cancelCommand = new Command(Resources.getText(155), Command.CANCEL, 0);
	private TextBox nameBox;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("unnamed.BookmarkMenu");
	}

	public static void staticSuperCleaningRoutine() {
	}

	public BookmarkMenu(App app) {
		super("", List.IMPLICIT);
		this.app = app;
		exporter = new BookmarkExporter(this);
		exporter.iconsEnabled = true;
		addCommand(exportCommand);
		addCommand(importCommand);
		addCommand(pickCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		refresh(true);
	}

	/** Shows in the title that a job runs. */
	public void setBusy(boolean busy) {
		setTitle(busy ? Resources.getText(253) + "..." : BookmarkStore.currentFolder);
	}

	/** Lists the current folder again; hideProgress also ends the busy title. */
	public void refresh(boolean hideProgress) {
		deleteAll();
		Vector rows = new Vector();
		String folder = BookmarkStore.currentFolder;
		if (!folder.equals("/")) {
			append("..", null);
			rows.addElement(null);
		}
		for (int i = 0; i < Resources.bookmarks.size(); i++) {
			Object[] entry = (Object[]) Resources.bookmarks.elementAt(i);
			if (folder.equals(entry[4])) {
				append(((Byte) entry[3]).byteValue() == 4 ? entry[1] + "/" : (String) entry[1], null);
				rows.addElement(entry);
			}
		}
		BookmarkStore.folderCache = rows;
		if (hideProgress) {
			setBusy(false);
		}
	}

	/** Shows text in the ticker and this screen with its current rows. */
	public void showMessage(String text) {
		refresh(false);
		setTicker(new Ticker(text));
		App.show(this);
	}

	/** The job stopped short. */
	public void onAborted() {
		showMessage(Resources.getText(306));
	}

	/** The export is written. */
	public void onCompleted() {
		showMessage(Resources.getText(305));
	}

	public void commandAction(Command c, Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}
		setTicker(null);
		if (c == exportCommand) {
			exporter.start(27);
		} else if (c == importCommand) {
			nameBox = new TextBox(Resources.getText(304), fileName, 64, TextField.ANY);
			nameBox.addCommand(okCommand);
			nameBox.addCommand(cancelCommand);
			nameBox.setCommandListener(this);
			App.show(nameBox);
		} else if (c == okCommand) {
			fileName = nameBox.getString();
			App.show(this);
			exporter.start(28);
		} else if (c == cancelCommand) {
			App.show(this);
		} else if (c == pickCommand) {
			exporter.loadBookmarks();
		} else if (c == exitCommand) {
			app.notifyDestroyed();
		} else if (c == SELECT_COMMAND && getSelectedIndex() >= 0) {
			Object[] entry = (Object[]) BookmarkStore.folderCache.elementAt(getSelectedIndex());
			String folder = BookmarkStore.currentFolder;
			if (entry == null) {
				int slash = folder.lastIndexOf('/');
				BookmarkStore.currentFolder = slash == 0 ? "/" : folder.substring(0, slash);
			} else if (((Byte) entry[3]).byteValue() == 4) {
				BookmarkStore.currentFolder = (folder.equals("/") ? "" : folder) + "/" + entry[1];
			}
			refresh(true);
		}
	}
}
