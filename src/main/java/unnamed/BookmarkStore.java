package unnamed;

import java.util.Vector;

import multime.MultiME;

/** Where the bookmark screen stands in the list of bookmarks. */
public class BookmarkStore {

	static {
		MultiME.classLoaded("unnamed.BookmarkStore");
	}

	/** The folder the bookmark screen shows: "/" or "/a/b". */
	public static String currentFolder = "/";
	/** The entries of currentFolder, row for row as the bookmark screen lists them (null for "..."). */
	public static Vector folderCache;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("unnamed.BookmarkStore");
		currentFolder = "/";
	}

	public static void staticSuperCleaningRoutine() {
		currentFolder = null;
		folderCache = null;
	}

	/** The URL as the browser opens it: one with no scheme gets "http://". */
	public static String checkUrl(String url) {
		return url.indexOf(':') < 0 ? "http://" + url : url;
	}
}
