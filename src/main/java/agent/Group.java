/*
 * Holds one contact-list group (id, level, name, member and unread counts, visible flag) and
 * writes its name and id as the text "name|id".
 */
package agent;

import multime.MultiME;

public class Group {
	int id, level = 0, count = 0, unread = 0;
	String name;
	boolean visible = true;
	
	static {
		MultiME.classLoaded("agent.Group");
	}
	
	public Group(int groupId, int groupLevel, String groupName) {
		id = groupId;
		level = groupLevel;
		name = groupName;
	}
	/**
	 * Reads what serialize writes: "Work|3" gives name "Work" and id 3. The level stays 0, and a
	 * string without '|' makes substring throw.
	 */
	public Group(String logSerialized) {
		int start = 0, end;
		// the id follows the last '|', so a name may hold '|' itself
		end = logSerialized.lastIndexOf('|');
		name = logSerialized.substring(start, end++);
		start = end;
		id = Integer.parseInt(logSerialized.substring(start));
	}
	
    public String serialize() {
        return new StringBuffer(name).append('|').append(id).toString();
    }
    
    public static void staticClinitSuperClone() {
    	MultiME.classLoaded("agent.Group");
    }
    
    public static void staticSuperCleaningRoutine() {
    }

}
