package agent;

import multime.MultiME;

public class Vibration {

	static {
		MultiME.classLoaded("agent.Vibration");
	}
	
	public static void vibrate() {
		
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Vibration");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
