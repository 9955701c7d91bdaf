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

		/**
		 * The browser keeps the bookmarks it stored for the user in that record store; here an
		 * empty store is filled from stored-bookmarks.txt beside this file ("url|title" lines).
		 */
		public Session() {
			try {
				javax.microedition.rms.RecordStore rs = MultiME.openRecordStore(bookmarkKey, true, "unnamed.Engine$Session");
				java.io.InputStream in = getClass().getResourceAsStream("/unnamed/stored-bookmarks.txt");
				if (rs.getNumRecords() == 0 && in != null) {
					java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
					for (String line; (line = lines.readLine()) != null;) {
						java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
						java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
						out.writeUTF(line.substring(0, line.indexOf('|')));
						out.writeUTF(line.substring(line.indexOf('|') + 1));
						rs.addRecord(bytes.toByteArray(), 0, bytes.size());
					}
				}
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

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
