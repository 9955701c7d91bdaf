/*
 * Tests the browser's bookmark jobs: export, import, picking stored bookmarks and storing received
 * ones, all through the bookmark screen's menu. A bookmark is an Object array of URL, title, icon
 * bytes, type byte and folder path, kept in Resources.bookmarks. Export and import run on a
 * worker; waitFor polls the main screen's ticker for the job's last message and then checks
 * through thread stacks that no BookmarkExporter run frame is left. BookmarkStore.currentFolder is
 * static and tests change it, so it goes back to the root before each one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import multime.Emulator;

/** The bookmark jobs, driven through the bookmark screen's menu in the emulator. */
public class BookmarkExporterTest {

	@Before
	public void startBrowser() throws Exception {
		// Program 2 of the launcher's list is the browser.
		Emulator.start(2);
		BookmarkStore.currentFolder = "/";
	}

	@Test
	public void exportThenImportGivesTheSameBookmarks() throws Exception {
		Vector list = new Vector();
		list.addElement(entry("op:bkmfolder", "Новости", null, 4, "/"));
		list.addElement(entry("http://example.org/a", "Пример", new byte[] { 1, 2, 3 }, 0, "/Новости"));
		list.addElement(entry("http://example.org/b?x=1", "B", null, 0, "/"));
		Resources.bookmarks = list;
		// Back stops the export; Export again while it winds down starts none beside it. The
		// worker waits for the list's lock, so both presses come while it runs.
		File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + App.dataDir + "bookmark.htm");
		// Deleted first, so its absence after the cancel proves the cancelled export wrote
		// nothing.
		file.delete();
		synchronized (list) {
			Emulator.command("Экспорт");
			// Waits up to five seconds, 100 times 50 ms, for the progress form.
			for (int i = 0; i < 100 && !(Emulator.current() instanceof Form); i++) {
				Thread.sleep(50);
			}
			Emulator.command("Назад");
			Emulator.command("Экспорт");
		}
		waitFor("Отменено");
		assertFalse(file.exists());
		Emulator.command("Экспорт");
		waitFor("Закладки экспортированы");

		// The list is emptied before importing, so every entry checked below came from the file,
		// in the same order.
		Resources.bookmarks = new Vector();
		importFile("bookmark.htm");
		assertEquals(list.size(), Resources.bookmarks.size());
		for (int i = 0; i < list.size(); i++) {
			Object[] want = (Object[]) list.elementAt(i);
			Object[] got = (Object[]) Resources.bookmarks.elementAt(i);
			assertEquals(want[0], got[0]);
			assertEquals(want[1], got[1]);
			assertArrayEquals((byte[]) want[2], (byte[]) got[2]);
			assertEquals(want[3], got[3]);
			assertEquals(want[4], got[4]);
		}
	}

	@Test
	public void importsHandWrittenFileWithFolderAndIcon() throws Exception {
		final byte[] icon = { (byte) 0x89, 'P', 'N', 'G' };
		Emulator.run(new Emulator.Task() {
			public void call() throws Exception {
				// The icon file sits beside the page, where its img src names it.
				App.storage.open("/" + App.dataDir + "mail.png");
				App.storage.write(icon);
				App.storage.open("/" + App.dataDir + "hand.htm");
				App.storage.write(("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
						+ "<DT><A HREF=\"op:bkmfolder\">Почта</A><PARAM NAME=\"fav\" VALUE=\"4:/\">\n"
						+ "<DT><img src=\"mail.png\"><A HREF=\"http://mail.example/\">Ящик</A>"
						+ "<PARAM NAME=\"fav\" VALUE=\"3:/Почта\">\n</DL>").getBytes("UTF-8"));
				App.storage.open("/" + App.dataDir + "cut.htm");
				App.storage.write("<DT><A HREF=\"http://cut.example/\">Обрыв".getBytes("UTF-8"));
				App.storage.open("/" + App.dataDir + "page.htm");
				App.storage.write("<html><body>Не закладки</body></html>\n".getBytes("UTF-8"));
			}
		});
		importFile("hand.htm");
		assertEquals(2, Resources.bookmarks.size());
		Object[] folder = (Object[]) Resources.bookmarks.elementAt(0);
		assertEquals("Почта", folder[1]);
		assertNull(folder[2]);
		assertEquals(new Byte((byte) 4), folder[3]);
		assertEquals("/", folder[4]);
		Object[] mark = (Object[]) Resources.bookmarks.elementAt(1);
		assertEquals("http://mail.example/", mark[0]);
		assertEquals("Ящик", mark[1]);
		// The icon bytes are read from the file the img tag names.
		assertArrayEquals(icon, (byte[]) mark[2]);
		assertEquals(new Byte((byte) 0), mark[3]);
		assertEquals("/Почта", mark[4]);

		// A file cut short, one with no bookmarks and a missing one change nothing and say so.
		importFile("cut.htm", "Ошибка");
		importFile("page.htm", "Отменено");
		importFile("nosuch.htm", "Отменено");
		assertEquals(2, Resources.bookmarks.size());
	}

	@Test
	public void picksTickedStoredBookmarksAcrossPages() throws Exception {
		// The store is recreated with 30 records, each a URL and a title written as UTF strings.
		RecordStore.deleteRecordStore(App.mainScreen.engine.session.bookmarkKey);
		RecordStore rs = RecordStore.openRecordStore(App.mainScreen.engine.session.bookmarkKey, true);
		for (int i = 1; i <= 30; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF("http://site.example/" + i);
			out.writeUTF("Сайт " + i);
			rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		}
		rs.closeRecordStore();
		Resources.bookmarks = new Vector();
		BookmarkStore.currentFolder = "/Почта";

		// The one-element array holds the page that each command returns.
		final List[] page = { (List) Emulator.command("Из сохранённых") };
		// A page holds 25 entries, so the second page has records 26 to 30.
		assertEquals(25, page[0].size());
		tick(page[0], 0);
		page[0] = (List) Emulator.command("Следующий");
		assertEquals("Закладки 26-30/30", page[0].getTitle());
		tick(page[0], 4);
		page[0] = (List) Emulator.command("Предыдущий");
		// The tick on the first page is still there after paging back.
		assertTrue(page[0].isSelected(0));
		Emulator.command("Выбрать");

		// Only the two ticked entries are added, into the folder that was current.
		assertEquals(2, Resources.bookmarks.size());
		Object[] first = (Object[]) Resources.bookmarks.elementAt(0);
		Object[] last = (Object[]) Resources.bookmarks.elementAt(1);
		assertEquals("http://site.example/1", first[0]);
		assertEquals("Сайт 30", last[1]);
		assertEquals("/Почта", last[4]);
		assertEquals(App.mainScreen, Emulator.current());
		assertEquals("Закладки сохранены", App.mainScreen.getTicker().getString());
		// Inside /Почта the screen shows ".." and then the two new bookmarks.
		assertEquals(3, App.mainScreen.size());
		assertEquals("..", App.mainScreen.getString(0));
		assertEquals("Сайт 1", App.mainScreen.getString(1));
		assertEquals("Сайт 30", App.mainScreen.getString(2));
	}

	@Test
	public void storesReceivedBookmarksSorted() throws Exception {
		final Vector received = new Vector();
		received.addElement(entry("http://b.example/", "Б", null, 0, "/"));
		received.addElement(entry("http://a.example/", "А", null, 0, "/"));
		Emulator.run(new Emulator.Task() {
			public void call() {
				// The entries go in as Б then А and are read back sorted as А then Б.
				BookmarkExporter.storeBookmarks(received);
			}
		});
		Resources.loadBookmarks();
		assertEquals(2, Resources.bookmarks.size());
		assertEquals("А", ((Object[]) Resources.bookmarks.elementAt(0))[1]);
		assertEquals("Б", ((Object[]) Resources.bookmarks.elementAt(1))[1]);
	}

	private static Object[] entry(String url, String title, byte[] icon, int type, String dir) {
		return new Object[] { url, title, icon, new Byte((byte) type), dir };
	}

	private static void tick(final List list, final int index) throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				list.setSelectedIndex(index, true);
			}
		});
	}

	/** Imports name through the menu and waits for the saved message. */
	private static void importFile(final String name) throws Exception {
		importFile(name, "Закладки сохранены");
	}

	/** Imports name through the menu and waits for this message. */
	private static void importFile(final String name, String message) throws Exception {
		final TextBox box = (TextBox) Emulator.command("Импорт");
		Emulator.run(new Emulator.Task() {
			public void call() {
				box.setString(name);
			}
		});
		Emulator.command("Выбрать");
		waitFor(message);
	}

	/** Waits until the job's worker has ended with this message on the bookmark screen. */
	private static void waitFor(String message) throws Exception {
		// Up to 200 tries of 50 ms, ten seconds in all.
		for (int i = 0; i < 200; i++) {
			Ticker ticker = App.mainScreen.getTicker();
			// The message alone is not enough, since the ticker can show it before the worker's
			// run has returned.
			if (ticker != null && ticker.getString().equals(message) && !workerRuns()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message " + message);
	}

	private static boolean workerRuns() {
		// Any thread whose stack has a BookmarkExporter run frame counts as a running worker.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(BookmarkExporter.class.getName())
						&& frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}
}
