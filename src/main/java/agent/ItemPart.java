/*
 * One piece of a line: text in a colour, or a smiley cell when smileId is not -1.
 */
package agent;

import multime.MultiME;

class ItemPart {
	/**
	 * position is the x where paint last drew this part.
	 */
	int position = 0, smileId = -1, color = 0;
	String text = null;
	
	static {
		MultiME.classLoaded("agent.ItemPart");
	}
	
	public ItemPart() {
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.ItemPart");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
}
