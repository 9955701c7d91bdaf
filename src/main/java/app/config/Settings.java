/*
 * Keeps numbered settings as strings in an in-memory Hashtable keyed by the decimal id, filled
 * from the "Config" record store by detectFileSystem and written back only by saveConfig. Getters
 * return the given default when an id is absent; booleans are stored as "1" or "0" and ints as
 * decimal text. detectFileSystem also probes which file-connection API the device offers and
 * records it in fileSystem.
 */
package app.config;

public class Settings {
	static {
		multime.MultiME.classLoaded("a.b.a");
	}
	
	public static final int VALUE_FALSE = 0;
	public static final int VALUE_TRUE = 1;
	public static int fileSystem = -1;
	
	public static int FS_NONE = 0;
	public static int FS_JSR75 = 1;
	public static int FS_SIEMENS = 2;
	public static int FS_MOTOROLA = 3;
	
	static java.util.Hashtable cache = new java.util.Hashtable();
	
	/**
	 * Replacing cache drops any values set since the last load, so values should only be set after
	 * this call. Probing stops at the first class found: the standard JSR 75 package, then two
	 * vendor packages; if none loads, fileSystem stays FS_NONE.
	 */
	public static void detectFileSystem(boolean log) {
		cache = new app.ui.RecordStoreConfig("Config").loadMap();
		
		// log only decides whether the result is printed.
		if(log) multime.MultiME.out.print("FileSystem: ");
		fileSystem = FS_NONE;
		try {
			Class fileConnection = Class.forName("javax.microedition.io.file.FileConnection");
			if(fileConnection != null) {
				fileSystem = FS_JSR75;
				if(log) multime.MultiME.out.println("JSR75");
				return;
			}
		} catch(ClassNotFoundException e) {
		}
		
		try {
			Class fileConnection = Class.forName("com.siemens.mp.io.file.FileConnection");
			if(fileConnection != null) {
				fileSystem = FS_SIEMENS;
				if(log) multime.MultiME.out.println("JSR75(Siemens)");
				return;
			}
		} catch(ClassNotFoundException e) {
		}
		
		try {
			Class fileConnection = Class.forName("com.motorola.io.file.FileConnection");
			if(fileConnection != null) {
				fileSystem = FS_MOTOROLA;
				if(log) multime.MultiME.out.println("JSR75(E1000)");
				return;
			}
		} catch(ClassNotFoundException e) {
		}
		
		if(fileSystem == FS_NONE) {
			if(log) multime.MultiME.out.println("MotoFS");
		}
	}
	
	public static void saveConfig() {
		app.ui.RecordStoreConfig rsc = new app.ui.RecordStoreConfig("Config");
		rsc.saveMap(cache);
	}
	
	public static java.lang.String getString(int id, java.lang.String defval) {
		java.lang.String val = (java.lang.String)cache.get(String.valueOf(id));
		if(val == null) {
			return defval;
		}
		return val;
	}
	
	public static void setString(int id, java.lang.String val) {
		cache.put(String.valueOf(id), val);
	}
	
	public static int getInt(int id, int defval) {
		java.lang.String val = (java.lang.String)cache.get(String.valueOf(id));
		if(val == null) {
			return defval;
		}
		// A stored value that isn't decimal text throws NumberFormatException to the caller.
		return Integer.parseInt(val);
	}
	
	public static void setInt(int id, int val) {
		cache.put(String.valueOf(id), String.valueOf(val));
	}
	
	public static boolean getBoolean(int id, boolean defval) {
		java.lang.String val = (java.lang.String)cache.get(String.valueOf(id));
		if(val == null) {
			return defval;
		}
		// Only the exact string "1" is true; any other stored text, such as "true", reads as
		// false.
		if(val.compareTo("1") == 0) return true;
		return false;
	}
	
	public static void setBoolean(int id, boolean val) {
		java.lang.String value = "0";
		if(val) value = "1";
		cache.put(String.valueOf(id), value);
	}
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("a.b.a");
		fileSystem = -1;
		FS_NONE = 0;
		FS_JSR75 = 1;
		FS_SIEMENS = 2;
		FS_MOTOROLA = 3;
		cache = new java.util.Hashtable();
	}
	/**
	 * Clears every field to its zero value, cache included, so getters and setters fail until
	 * staticClinitSuperClone restores them.
	 */
	public static void staticSuperCleaningRoutine() {
		fileSystem = 0;
		FS_NONE = 0;
		FS_JSR75 = 0;
		FS_SIEMENS = 0;
		FS_MOTOROLA = 0;
		cache = null;
	}
}
