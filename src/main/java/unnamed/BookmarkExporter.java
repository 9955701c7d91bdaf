package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;

/**
 * Exports bookmarks to an HTML file and imports them back, on a worker thread so the screen can
 * show progress and a Back command that cancels the work.
 */
public final class BookmarkExporter
implements CommandListener, Runnable {

	static {
		MultiME.classLoaded("cs");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("cs");
	}

	public static void staticSuperCleaningRoutine() {
	}

	private final BookmarkMenu host;

	private final Command selectCommand;
	private final Command cancelCommand;
	private final Command nextCommand;
	private final Command prevCommand;
	private final Command backCommand;

	private int action;
	private Thread worker;
	private byte retryCount;
	private boolean cancelled;

	private Vector bookmarks;
	private int pageStart;
	private int pageEnd;
	private int pageCount;
	private List pageList;
	private boolean[] selected;
	private int[] imageIndexes;

	private StringItem statusItem;

	private final StringBuffer htmlHeader;

	private final StringBuffer htmlFooter;

	public boolean iconsEnabled;

	/**
	 * Creates the exporter.
	 * @param host Owning menu
	 */
	public BookmarkExporter(BookmarkMenu host) {
		super();

		this.selectCommand = new Command(Resources.getText(154), Command.OK, 1);
		this.cancelCommand = new Command(Resources.getText(155), Command.CANCEL, 0);
		this.nextCommand = new Command(Resources.getText(295), Command.SCREEN, 0);
		this.prevCommand = new Command(Resources.getText(296), Command.SCREEN, 0);
		this.backCommand = new Command(Resources.getText(206), Command.SCREEN, 0);

		this.bookmarks = null;
		this.imageIndexes = null;

		this.htmlHeader = new StringBuffer(
				"<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
		this.htmlFooter = new StringBuffer("</DL>");

		// Assign parameters
		this.host = host;
	}

	/**
	 * Parses bookmarks from html data.
	 * @param html HTML data
	 * @return Parsed URLs and icons
	 * @throws Exception on failure
	 */
	private Vector parseHtml(final char[] html)
			throws Exception {
		if (html == null || html.length == 0) {
			return null;
		}

		final int length;
		int i;

		length = html.length;

		final Vector entries = new Vector();

		final StringBuffer sb = new StringBuffer();
		final StringBuffer labelSb = new StringBuffer();
		final StringBuffer iconSb = new StringBuffer();
		final StringBuffer urlSb = new StringBuffer();

		Object[] result = {
				sb.toString(),    // URL
				labelSb.toString(),    // label
				null,            // icon
				new Byte((byte) 0),    // type
				urlSb.toString()     // dir
		};

		// Scan the characters
		for (i = 0; i < length; i++) {
			if (cancelled) {
				return null;
			}

			switch (html[i]) {
			case '\n':
				// New entry
				if (sb.length() == 0 || labelSb.length() == 0) {
					continue;
				}

				// An entry with no PARAM dir is filed under the root "/".
				if (((String) result[4]).length() == 0) {
					result[4] = "/";
				}

				// A new array is made after each add, because the stored array is kept by
				// reference in entries.
				entries.addElement(result);

				labelSb.setLength(0);
				sb.setLength(0);
				iconSb.setLength(0);
				urlSb.setLength(0);
				result = new Object[] {
						sb.toString(),    // URL
						labelSb.toString(),    // label
						null,            // icon
						new Byte((byte) 0),    // type
						urlSb.toString()    // dir
				};
				continue;

			case '<':
				// Looks at html[i + 1] to html[i + 3] with no bounds check, so a '<' close to the
				// end of the data throws ArrayIndexOutOfBoundsException, which run() reports as an
				// error.
				switch (html[i + 1]) {
				case 'A':
				case 'a':

					// A HREF=" or A HREF= "
					if (html[i + 2] == ' ' && html[i + 3] != '\n') {
						// Read the URL
						while (html[i] != '"' && html[i] != '\n') {
							i++;
						}
						while (true) {
							i++;
							if (html[i] != '"' && html[i] != '\n') {
								sb.append(html[i]);
							} else {
								break;
							}
						}
						result[0] = sb.toString();

						// Read the title
						while (html[i] != '>') {
							i++;
						}
						while (true) {
							i++;
							if (html[i] != '<') {
								labelSb.append(html[i]);
							} else {
								break;
							}
						}
						result[1] = labelSb.toString();
					}
					break;

				case 'I':
				case 'i':
					// IMG
					if ((html[i + 2] != 'm' && html[i + 2] != 'M') ||
							(html[i + 3] != 'g' && html[i + 3] != 'G')) {
						break;
					}

					// Seek towards SRC
					while (html[i] != 's' && html[i + 1] != 'r' && html[i + 2] != 'c' &&
							html[i] != 'S' && html[i + 1] != 'R' && html[i + 2] != 'C' &&
							html[i + 3] != '\n') {
						i++;
					}

					// Seek to the start of the value
					while (html[i] != '"' && html[i] != '\n') {
						i++;
					}

					// Read the SRC
					while (true) {
						i++;
						if (html[i] != '"' && html[i] != '\n') {
							iconSb.append(html[i]);
						} else {
							break;
						}
					}
					// read the icon
					result[2] = loadBytes(iconSb.toString());
					break;

				case 'P':
				case 'p':
					// PARAM
					if ((html[i + 2] != 'a' && html[i + 2] != 'A') ||
							(html[i + 3] != 'r' && html[i + 3] != 'R')) {
						break;
					}

					// NAME="fav"
					i = i + 15;

					// Seek towards VALUE
					while (html[i] != 'v' && html[i + 1] != 'a' && html[i + 2] != 'l' &&
							html[i] != 'V' && html[i + 1] != 'A' && html[i + 2] != 'L' &&
							html[i + 3] != '\n') {
						i++;
					}

					// VALUE="n:/dir/path/to/bookmark"

					// Seek to the start of the value
					i += 4;
					while (html[i] != '"' && html[i] != '\n') {
						i++;
					}
					i++;

					// Get the type
					try {
						// Only one digit is read as the type. For VALUE="4:/a/b" the type is 4 and
						// the dir is "/a/b". A non-digit falls back to type 0.
						result[3] = new Byte((byte) Integer.parseInt(String.valueOf(html[i])));
					} catch (NumberFormatException nfe) {
						result[3] = new Byte((byte) 0);
					}

					// Seek to the start of the dir path
					if (html[i + 1] == ':') {
						i++;
						while (true) {
							i++;
							if (html[i] != '"' && html[i] != '\n') {
								urlSb.append(html[i]);
							} else {
								break;
							}
						}
						result[4] = urlSb.toString();
					} else {
						// Default path
						result[4] = "/";
					}

					// Fix folder icons
					if (((Byte) result[3]).byteValue() == 3) {
						result[3] = new Byte((byte) 0);
					}
					break;

				default:
				}
			}
		}

		return entries;
	}

	/**
	 * Loads an image from file to be included in the bookmark file.
	 * @param filename File name
	 * @return Data
	 * @throws Exception on error
	 */
	private byte[] loadBytes(final String filename)
			throws Exception {
		return readBytes(filename);
	}

	/**
	 * Builds the html bookmark file.
	 * @param entries Bookmarks and icons
	 */
	private Vector buildHtml(final Vector entries) {
		if (entries == null || entries.isEmpty()) {
			return null;
		}

		final int entryCount = entries.size();
		final Vector images = new Vector();
		final StringBuffer[] html = new StringBuffer[entryCount + 2];
		html[0] = htmlHeader;
		html[html.length - 1] = htmlFooter;
		int iconId = 0;
		// imageIndexes[i] holds the icon file number written for entry i, or 0 when no icon file
		// is written.
		this.imageIndexes = new int[entryCount];
		Object[] entry;
		String title;
		String url;
		byte[] icon;
		Byte type;
		String dir;
		try {

			for (int i = 0; i < entryCount; i++) {
				if (cancelled) {
					return null;
				}

				// Format the bookmark
				entry = (Object[]) entries.elementAt(i);

				// Element 0 goes through checkUrl and is written as the HREF, while element 1 is
				// the link text. Folders get the fixed "op:bkmfolder" HREF.
				title = BookmarkStore.checkUrl((String) entry[0]);
				url = (String) entry[1];
				icon = (byte[]) entry[2];
				if (icon == null || icon.length <= 0) {
					icon = null;
				}

				type = (Byte) entry[3];
				// Folder entry?
				if (type.byteValue() == 4) {
					title = "op:bkmfolder";
				}

				dir = (String) entry[4];

				// Add the icon to images
				images.addElement(icon);

				html[i + 1] = new StringBuffer("<DT><img src=\"");
				// Regular bookmark?
				if (type.byteValue() != 4) {
					// The counter goes up for every non-folder entry, even one with no icon. The
					// numbers are then not contiguous, but entry i always matches file iconId.png.
					iconId++;
					if (iconsEnabled && icon != null) {
						html[i + 1].append(iconId).append(".png");
						this.imageIndexes[i] = iconId;
					}
				} else {
					this.imageIndexes[i] = 0;
				}
				html[i + 1].append('"').append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"")
						.append(title).append("\" a>").append(url)
						.append("</A>")
						.append("<PARAM NAME=\"fav\" VALUE=\"")
						.append(type).append(':').append(dir).append("\">")
						.append('\n');
			}

			images.addElement(html);
		} catch (Throwable t) {
			// Without the page array there is nothing to write, so the cause goes on to run().
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw (RuntimeException) t;
		}

		return images;
	}

	/**
	 * Generates and saves the html bookmark file.
	 *
	 * @throws Exception on failure
	 */
	private void exportBookmarks()
			throws Exception, Error {
		System.gc();

		final Vector files;
		this.statusItem = new StringItem(Resources.getText(254), Resources.getText(255));
		showProgress();

		// Build the html bookmark file
		if ((files = buildHtml(Resources.bookmarks)) == null || files.isEmpty() ||
				this.imageIndexes == null || this.imageIndexes.length == 0) {
			host.onAborted();
			return;
		}

		final int len = files.size();
		// Save the bookmark file
		this.statusItem.setText(Resources.getText(256));
		// The last element is the page array, which is written as mode 1 to bookmark.htm in the
		// data folder.
		if (writeEntry(files.elementAt(len - 1), new StringBuffer()
				.append('/').append(App.dataDir).append("bookmark")
				.append(".htm").toString(), 1)) {

			// Save bookmark icons
			if (this.iconsEnabled) {
				int id;
				// Index i covers the icon elements only (len - 1 of them), which match
				// imageIndexes entry for entry.
				for (int i = 0; i < len - 1; i++) {
					if (this.cancelled) {
						host.onAborted();
						return;
					}

					id = this.imageIndexes[i];

					if (id == 0) {
						continue;
					}

					this.statusItem.setText(new StringBuffer().append(Resources.getText(257))
							.append(Integer.toString(i + 1)).append('/')
							.append(Integer.toString(len - 1)).toString());

					writeEntry(files.elementAt(i), new StringBuffer().append('/')
							.append(App.dataDir).append(id).append(".png").toString(),
							2);
				}
			}
		} else {
			App.mainScreen.setBusy(false);
			host.onAborted();
			return;
		}

		App.mainScreen.refresh(false);
		host.onCompleted();
	}

	/**
	 * Saves the specified data to a storage file.
	 *
	 * @param data     Data
	 * @param path     File path
	 * @param type     Data type
	 * @throws Exception on error
	 */
	private boolean writeEntry(final Object data, final String path, final int type)
			throws Exception {
		App.storage.open(path);

		final int bookmarkCount;
		final StringBuffer[] bookmarks;
		if (type == 1) {
			bookmarks = (StringBuffer[]) data;
			bookmarkCount = bookmarks.length;

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			char[] chars;
			byte[] bytes;
			int count;

			for (int i = 0; i < bookmarkCount; i++) {
				// The progress text shows no counter for the header (i == 0) or the footer. For 10
				// bookmarks the array has 12 lines, shown as 1/10 to 10/10.
				statusItem.setText(new StringBuffer().append(Resources.getText(256))
						.append((i == 0 || i == bookmarkCount - 1) ? "" :
								new StringBuffer().append(Integer.toString(i))
										.append('/').append(bookmarkCount - 2)
										.toString())
						.toString());

				chars = new char[bookmarks[i].length()];
				bookmarks[i].getChars(0, chars.length, chars, 0);

				// Three bytes per char is the largest UTF-8 size of a char in the Basic
				// Multilingual Plane, so the buffer can't overflow. For example, 100 chars need at
				// most 300 bytes.
				bytes = new byte[chars.length * 3];
				count = Resources.encodeUtf8(chars, 0, chars.length, bytes, 0,
						false);

				try {
					dos.write(bytes, 0, count);
				} catch (IOException ioe) {
					return false;
				}
			}

			// Write the html file
			App.storage.write(baos.toByteArray());
		} else {
			final byte[] icon = (byte[]) data;
			if (icon != null) {
				bookmarkCount = icon.length;
				if (bookmarkCount > 0) {
					// Write the icon
					App.storage.write(icon);
				}
			}
		}

		return true;
	}

	/**
	 * Loads bookmarks from device's storage.
	 */
	public final void loadBookmarks() {
		// Load bookmarks
		this.bookmarks =
				App.fetchBookmarks(0, App.mainScreen.engine.session.bookmarkKey, false,
						Integer.MAX_VALUE, null, false);

		this.pageStart = 0;
		if (this.bookmarks == null || this.bookmarks.isEmpty()) {
			return;
		}

		this.selected = new boolean[this.bookmarks.size()];
		this.pageCount = this.bookmarks.size();
		showPage();
	}

	/**
	 * Shows a range of bookmarks.
	 */
	private void showPage() {
		pageCount = bookmarks.size();
		// Shows at most 25 bookmarks per page. pageEnd is exclusive.
		pageEnd = Math.min(pageStart + 25, pageCount);

		pageList = new List("", Choice.MULTIPLE);

		Object[] bookmark;
		String label;
		String url;
		for (int i = pageStart; i < pageEnd; i++) {
			bookmark = (Object[]) bookmarks.elementAt(i);

			label = BookmarkStore.checkUrl((String) bookmark[0]);
			url = (String) bookmark[1];

			pageList.append(new StringBuffer().append(url)
					.append(' ').append(label).toString(), null);
			// Restores checkmarks from selected[], which lasts across page changes because
			// saveSelection runs before every page switch.
			pageList.setSelectedIndex(i - pageStart, selected[i]);
		}

		pageList.setTitle(new StringBuffer().append(Resources.getText(259))
				.append(pageStart + 1).append('-').append(pageEnd)
				.append('/').append(pageCount).toString());

		pageList.addCommand(selectCommand);
		pageList.addCommand(cancelCommand);
		if (pageEnd != pageCount) {
			pageList.addCommand(nextCommand);
		}
		if (pageStart != 0) {
			pageList.addCommand(prevCommand);
		}
		pageList.setCommandListener(this);

		App.show(pageList);
	}

	/**
	 * Saves the selected bookmarks.
	 */
	private void saveSelection() {
		int j;
		for (int i = pageStart; i < pageEnd; i++) {
			j = (i - pageStart);
			selected[i] = pageList.isSelected(j);
		}
	}

	/**
	 * Imports the selected bookmarks.
	 */
	private void importSelected() {
		final Vector selectedBookmarks = new Vector();
		Object[] bookmark;

		for (int i = 0; i < pageCount; i++) {
			if (selected[i]) {
				bookmark = new Object[5];
				// Imported entries get no icon, type 0, and the folder that is open now.
				bookmark[0] = ((String[]) this.bookmarks.elementAt(i))[0];
				bookmark[1] = ((String[]) this.bookmarks.elementAt(i))[1];
				bookmark[2] = null;
				bookmark[3] = new Byte((byte) 0);
				bookmark[4] = BookmarkStore.currentFolder;
				selectedBookmarks.addElement(bookmark);
			}
		}
		this.selected = null;

		setBookmarks(selectedBookmarks, true);
		App.mainScreen.showMessage(Resources.getMessage(18));
	}

	/**
	 * Imports bookmarks from an html file.
	 *
	 * @param filename File name
	 * @throws Exception on error
	 */
	private void importHtml(final String filename)
			throws Exception {
		final Vector bookmarks;
		final String path;
		char[] content;

		// Check file extension
		if (!filename.toLowerCase().endsWith(".htm")) {
			return;
		}

		this.statusItem = new StringItem(Resources.getText(254), Resources.getText(260));
		showProgress();

		path = new StringBuffer().append('/').append(App.dataDir).append(filename).toString();
		// Read file
		content = (char[]) readStorage(path, 1);

		if (content == null) {
			host.onAborted();
			return;
		}

		if (this.cancelled) {
			host.onAborted();
			return;
		}

		// Parse the html file
		this.statusItem.setText(Resources.getText(255));

		// A null or empty result means the file held no bookmarks or the parse was cancelled.
		if ((bookmarks = parseHtml(content)) == null || bookmarks.isEmpty()) {
			host.onAborted();
			return;
		}

		// Save bookmarks
		setBookmarks(bookmarks, false);
		// A full import replaces the list, so the view goes back to the root and the folder cache
		// is cleared.
		BookmarkStore.currentFolder = "/";
		BookmarkStore.folderCache = null;
		App.mainScreen.refresh(false);
		App.mainScreen.showMessage(Resources.getMessage(18));
	}

	/**
	 * Loads file contents.
	 *
	 * @param filename File name
	 * @throws Exception on failure
	 */
	private static byte[] readBytes(final String filename)
			throws Exception {
		// Check the file name
		if (filename == null || filename.length() < 5 || hasParentSegment(filename)) {
			return null;
		}
		final String path;

		path = new StringBuffer().append('/').append(App.dataDir)
				.append(filename).toString();
		return (byte[]) readStorage(path, 2);
	}

	/**
	 * Checks whether a relative file name refers to a parent folder.
	 *
	 * @param name File name
	 * @return true if the name contains a ".." segment
	 */
	private static boolean hasParentSegment(final String name) {
		final int len = name.length();
		int start = 0;
		// Runs to i == len so the last segment is checked too. For example "a/../b" returns true,
		// while "a..b" returns false.
		for (int i = 0; i <= len; i++) {
			if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
				if (i - start == 2 && name.charAt(start) == '.'
						&& name.charAt(start + 1) == '.') {
					return true;
				}
				start = i + 1;
			}
		}
		return false;
	}

	/**
	 * Loads file contents.
	 *
	 * @param filename File name
	 * @param mode     1 - char[], 2 - byte[]
	 * @return Contents
	 * @throws Exception on failure
	 */
	private static Object readStorage(final String filename, final int mode)
			throws Exception {
		if (filename == null || filename.length() < 4) {
			return null;
		}

		System.gc();

		// Check if data exists
		App.storage.open(filename);
		if (!App.storage.exists()) {
			return null;
		}

		char[] chars;
		byte[] bytes;
		final int chunkSize;
		chunkSize = (int) App.storage.length();
		bytes = App.storage.readAll();
		if (mode == 1) {
			// The char array is sized by the byte length, which is the most chars the bytes can
			// decode to. Multibyte text leaves unused zero chars at the end, which parseHtml reads
			// as ordinary characters.
			chars = new char[chunkSize];
			Resources.decodeUtf8(bytes, 0, bytes.length, chars, 0);
			return chars;
		} else {
			return bytes;
		}
	}

	/**
	 * Stores the received bookmarks to device's storage.
	 *
	 * @param bookmarks Bookmarks
	 */
	public static void storeBookmarks(final Vector bookmarks) {
		App.sortBookmarks(bookmarks, 0, bookmarks.size());
		setBookmarks(bookmarks, false);
		App.mainScreen.showMessage(Resources.getMessage(18));
	}

	/**
	 * Updates the bookmark list.
	 *
	 * @param bookmarks Bookmarks
	 * @param append Whether to append bookmarks
	 */
	private static void setBookmarks(final Vector bookmarks, final boolean append) {
		if (bookmarks == null || bookmarks.isEmpty()) {
			return;
		}

		// Add bookmarks
		if (Resources.bookmarks == null) {
			Resources.bookmarks = new Vector();
		}
		if (append) {
			int len = bookmarks.size();
			for (int i = 0; i < len; i++) {
				Resources.bookmarks.addElement(bookmarks.elementAt(i));
			}
		} else {
			// Without append, the given Vector itself becomes the store, not a copy of it.
			Resources.bookmarks = bookmarks;
		}
		Resources.saveBookmarks();
	}

	private void showProgress() {
		App.mainScreen.setBusy(true);
		final Form progressForm = new Form(new StringBuffer()
				.append(Resources.getText(253)).append("...").toString());
		progressForm.append(this.statusItem);
		progressForm.addCommand(this.backCommand);
		progressForm.setCommandListener(this);
		// The flag is cleared every time a progress screen opens, so a cancel from an earlier run
		// doesn't stop this one.
		this.cancelled = false;
		App.show(progressForm);
	}

	public final void commandAction(final Command c, final Displayable d) {
		// Commands the MultiME hook handles are not processed here.
		if (MultiME.previewCommandAction(this, c, d)) {
			return;
		}

		if (c == selectCommand) {
			saveSelection();
			importSelected();
			return;
		} else if (c == cancelCommand) {
			// Just close the list
		} else if (c == nextCommand) {
			saveSelection();
			this.pageStart += 25;
			showPage();
			return;
		} else if (c == prevCommand) {
			saveSelection();
			this.pageStart -= 25;
			showPage();
			return;
		} else if (c == this.backCommand) {
			// Cancel the worker
			this.cancelled = true;
			// The thread is not stopped. It sees cancelled at its next check; until it ends,
			// worker stays set, so start() launches no second worker beside it.
			cancelWorker();
		} else {
			return;
		}

		// Close the dialog
		App.show(App.mainScreen);
	}

	public final void run() {
		try {
			if (this.action == 27) {
				exportBookmarks();
			} else if (this.action == 28) {
				importHtml(host.fileName);
			}
		} catch (SecurityException se) {
			App.showAlert(Resources.getText(187),
					Resources.getText(226),
					App.mainScreen);
		} catch (Exception e) {
			host.showMessage(Resources.getText(187));
		} catch (OutOfMemoryError oome) {
			// Force garbage collection
			System.gc();
			// After an OutOfMemoryError it collects garbage and runs the same action again, up to
			// 3 times in total for each start.
			if (++retryCount >= 3) {
				// Notify the user
				if (App.mainScreen.engine != null &&
						App.mainScreen.engine.session != null) {
					App.mainScreen.engine.session.reportError(9);
				}
				this.worker = null;
				return;
			}

			// Retry
			run();
		} finally {
			// Hide progress bar
			App.mainScreen.refresh(true);
		}

		this.worker = null;

		// Return to the main screen
		App.show(App.mainScreen);
	}

	/**
	 * Starts the worker.
	 *
	 * @param action Action to perform
	 */
	public final void start(final int action) {
		// Only one worker runs at a time. A start call made while one is active is ignored, and
		// that action is lost.
		if (this.worker == null) {
			this.action = action;
			this.retryCount = 0;

			// Launch the thread and set it to work
			this.worker = new Thread(this);
			this.worker.start();
		}
	}

	/**
	 * Cancels the worker's thread.
	 */
	private void cancelWorker() {
		if (this.worker != null) {
			this.worker.setPriority(Thread.MIN_PRIORITY);
		}
	}

}
