/*
 * Stands in for the browser's engine and its server session, which are not rebuilt: the session
 * names the record store of the bookmarks kept for the user and shows the errors it is told of.
 */
package unnamed;

import multime.MultiME;

public class Engine {

	static {
		MultiME.classLoaded("unnamed.Engine");
	}

	public Session session = new Session();

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("unnamed.Engine");
	}

	public static void staticSuperCleaningRoutine() {
	}

	public static class Session {

		static {
			MultiME.classLoaded("unnamed.Engine$Session");
		}

		/** The record store of the stored bookmarks that the picker offers. */
		public String bookmarkKey = "StoredBookmarks";

		public static void staticClinitSuperClone() {
			MultiME.classLoaded("unnamed.Engine$Session");
		}

		public static void staticSuperCleaningRoutine() {
		}

		/** Shows error message number code. */
		public void reportError(int code) {
			App.showAlert(Resources.getText(187), Resources.getMessage(code), App.mainScreen);
		}
	}
}
