/*
 * Stores a list of strings, or a string map as "key=value" lines, in one named record store
 * through MultiME's record-store calls, each passed the same fixed tag. saveMap and loadMap build
 * on saveEntries and loadEntries. Every method catches its exceptions: the writers give no sign of
 * failure, loadEntries yields null and loadMap an empty table when the store is missing or
 * unreadable.
 */
package app.ui;

public class RecordStoreConfig {
	private java.lang.String storeName;
	
	static {
		multime.MultiME.classLoaded("a.a.c");
	}
	
	public RecordStoreConfig(java.lang.String name) {
		storeName = name;
	}
	
	public static java.lang.String[] listStores() {
		try {
			return multime.MultiME.listRecordStores("a.a.c");
		} catch(java.lang.Exception e) {
			return null;
		}
	}
	
	public static void deleteStore(java.lang.String name) {
		try {
			multime.MultiME.deleteRecordStore(name, "a.a.c");
		} catch(java.lang.Exception e) {
		}
	}
	
	/**
	 * Opening with create true means clearing an absent store leaves an empty one behind.
	 */
	public void clearRecords() {
		try {
			javax.microedition.rms.RecordStore rs = multime.MultiME.openRecordStore(storeName, true, "a.a.c");
			javax.microedition.rms.RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while(re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}
			rs.closeRecordStore();
			rs = null;
		} catch(java.lang.Exception e) {
		}
	}
	
	/**
	 * All entries go into a single record: a big-endian int count followed by one writeUTF string
	 * per entry. The old records are deleted only once the new one is written, so a null entries
	 * array or null element, or a failed write, leaves the stored entries as they were.
	 */
	public void saveEntries(java.lang.String[] entries) {
		try {
			javax.microedition.rms.RecordStore rs = multime.MultiME.openRecordStore(storeName, true, "a.a.c");
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
			// For entries {"a"} the record is 00 00 00 01 (the count) then 00 01 61 (writeUTF's
			// length and the byte), seven bytes in all.
			dos.writeInt(entries.length);
			for(int i = 0; i < entries.length; i++) {
				dos.writeUTF(entries[i]);
			}
			byte[] data = bos.toByteArray();
			bos = null;
			
			dos.close();
			dos = null;
			
			// The new record is added first and skipped by id in the sweep below, so on success
			// only that record remains.
			int id = rs.addRecord(data, 0, data.length);
			javax.microedition.rms.RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while(re.hasNextElement()) {
				int old = re.nextRecordId();
				if(old != id) rs.deleteRecord(old);
			}
			rs.closeRecordStore();
			rs = null;
		} catch(java.lang.Exception e) {
		}
	}
	
	public java.lang.String[] loadEntries() {
		javax.microedition.rms.RecordStore rs = null;
		try {
			// create false makes a missing store throw and yield null; only the first enumerated
			// record is read, which after saveEntries is the only one, and an empty store also
			// yields null.
			rs = multime.MultiME.openRecordStore(storeName, false, "a.a.c");
			javax.microedition.rms.RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = re.nextRecord();
			re = null;
			
			java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
			java.io.DataInputStream dis = new java.io.DataInputStream(bis);
			data = null;
			
			int count = dis.readInt();
			java.lang.String[] entries = new java.lang.String[count];
			for(int i = 0; i < count; i++) {
				entries[i] = dis.readUTF();
			}
			
			bis = null;
			dis.close();
			dis = null;
			
			rs.closeRecordStore();
			rs = null;
			
			return entries;
		} catch(java.lang.Exception e) {
			// an open store that can't be read is closed, so it can still be deleted
			try { if(rs != null) rs.closeRecordStore(); } catch(java.lang.Exception ex) { }
			return null;
		}
	}
	
	public void saveMap(java.util.Hashtable source) {
		try {
			java.lang.String[] entries = new java.lang.String[source.size()];
			
			java.util.Enumeration e = source.keys();
			int p = 0;
			while(e.hasMoreElements()) {
				java.lang.Object key = e.nextElement();
				// Example: key "31" with value "1" becomes "31=1"; entry order follows the
				// Hashtable and does not matter on reload.
				entries[p++] = new java.lang.StringBuffer().append(key).append("=").append(source.get(key)).toString();
			}
			e = null;
			saveEntries(entries);
		} catch(java.lang.Exception ex) {
		}
	}
	
	public java.util.Hashtable loadMap() {
		java.util.Hashtable values = new java.util.Hashtable();
		try {
			java.lang.String[] entries = loadEntries();
			if(entries != null && entries.length > 0) {
				for(int i = 0; i < entries.length; i++) {
					// Splits at the first '=', so "10=ab=" gives key "10" and value "ab="; lines
					// without '=' are skipped and a repeated key keeps the last value.
					int p = entries[i].indexOf('=');
					if(p != -1) {
						values.put(entries[i].substring(0, p), entries[i].substring(p + 1));
					}
				}
			}
			return values;
		} catch(java.lang.Exception e) {
			return null;
		}
	}
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("a.a.c");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
