package agent;

import multime.MultiME;

public class q {

	static {
		MultiME.classLoaded("agent.q");
	}
	
	public static void vibrate() {
		JAgent.display.vibrate( 500 );
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.q");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
