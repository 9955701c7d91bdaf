/*
 * Vibrates the device for 500 milliseconds through JAgent's display and registers the class with
 * MultiME on load.
 */
package agent;

import multime.MultiME;

public class Vibration {

	static {
		MultiME.classLoaded("agent.Vibration");
	}
	
	public static void vibrate() {
		JAgent.display.vibrate( 500 );
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Vibration");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
