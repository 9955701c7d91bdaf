package agent;

import java.util.Timer;

import app.config.Settings;

import multime.MultiME;

/**
 * The backlight. It is lit through the display's flashBacklight for timeoutMs, after which a
 * TimerAction(TASK_LIGHT_OFF) turns it off. The platform id names the phone family that the
 * probed classes belong to; 7 is plain MIDP 2.
 */
public class LightControl {
	/** How long the light stays on after activity; JAgent sets it from setting 38. */
	int timeoutMs = 5000;
	private int level = 0;
	private int platformId = 7;
	private Timer offTimer = null;

	private static final String[] PLATFORM_CLASSES = { null, "com.siemens.mp.game.Light",
		"com.nokia.mid.ui.DeviceControl", "com.motorola.multimedia.Lighting", null,
		"com.samsung.util.LCDLight", "mmpp.media.BackLight" };

	static {
		MultiME.classLoaded("agent.LightControl");
	}

	public static LightControl create(JAgent midlet) {
		LightControl control = new LightControl();
		for (int i = 1; i < PLATFORM_CLASSES.length; i++) {
			try {
				if (PLATFORM_CLASSES[i] != null) {
					Class.forName(PLATFORM_CLASSES[i]);
					control.platformId = i;
					break;
				}
			} catch (Throwable e) {
			}
		}
		return control;
	}

	public int getPlatformId() {
		return platformId;
	}

	public int getState() {
		return level;
	}

	/**
	 * A level above 0 lights the screen for timeoutMs; 0 turns it off at once.
	 */
	public synchronized void setLevel(int aLevel) {
		level = aLevel;
		if (offTimer != null) {
			offTimer.cancel();
			offTimer = null;
		}
		if (level > 0) {
			JAgent.display.flashBacklight(timeoutMs);
			offTimer = new Timer();
			offTimer.schedule(new TimerAction(TimerAction.TASK_LIGHT_OFF), timeoutMs);
		} else {
			JAgent.display.flashBacklight(0);
		}
	}

	public void turnOnFor(int millis) {
		JAgent.display.flashBacklight(millis);
	}

	/**
	 * Activity: the light comes on again for the whole timeout, unless setting 39 leaves the light
	 * to the * key (ChatCanvas calls this before the key's toggle).
	 */
	public void refresh() {
		if (!Settings.getBoolean(39, false)) {
			setLevel(255);
		}
	}

	public void toggle() {
		setLevel(level > 0 ? 0 : 255);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.LightControl");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
