/*
 * Starts the mail client as a MIDlet. The constructor loads stored settings, traffic counters,
 * images, fonts, the history screen and keys while a status canvas shows progress, and startApp
 * then shows the main menu and may connect. Static fields hold the single running instance, the
 * display, the font and a shared timer, so other classes reach them without a reference. shutdown
 * and refreshDisplay are static and rely on the constructor having set instance and display.
 */
package agent;

import java.util.Timer;

public class JAgent extends multime.FakeMIDlet implements javax.microedition.media.PlayerListener {
	static {
		multime.MultiME.classLoaded("agent.JAgent");
	}
	
	static JAgent instance = null;
	static multime.FakeDisplay display;
	static boolean playbackFinished = true;
	static LightControl lightControl = null;
	static boolean ericssonPlatform = false;
	static java.lang.String version;
	static BinaryFontReader font = null;
	
	private static java.util.Timer timer;
	private boolean started = false;
	
	/**
	 * Order matters here: instance is set first because the version string is read through it, and
	 * Settings.detectFileSystem must load the stored map before any Settings getter, or every
	 * getter returns its default.
	 */
	public JAgent() {
		JAgent.instance = this;
		display = multime.FakeDisplay.getDisplay(this);
		lightControl = LightControl.create(this);
		version = new java.lang.StringBuffer().append("jMailAgent ").append(instance.getAppProperty("MIDlet-Version")).toString();
		
		multime.MultiME.out.println(new java.lang.StringBuffer().append("LightControl: ").append(lightControl.getState()).toString());
		
		display.setCurrent(StatusCanvas.getInstance());
		StatusCanvas.setStatus("Конфигурация");
		
		// Loads stored settings and detects the file system; false prints nothing of it.
		app.config.Settings.detectFileSystem(false);
		
		// Any failure while decoding key 10 or loading the credentials is swallowed, so start-up
		// goes on without them.
		try {
			byte[] buffer = Base64.decode(app.config.Settings.getString(10, null));
			ConfigLoader.loadCredentials(new java.lang.String(buffer));
		} catch(java.lang.Exception e) {
		}
		
		StatusCanvas.showClock = app.config.Settings.getBoolean(31, false);
		// Key 38 holds seconds; the default 5 gives 5000 ms.
		lightControl.timeoutMs = app.config.Settings.getInt(38, 5) * 1000;
		
		ChatCanvas.scrollEnabled = app.config.Settings.getBoolean(37, true);
		ChatCanvas.commandsHidden = app.config.Settings.getBoolean(46, false);
		
		StatusCanvas.setProgress(10);
		StatusCanvas.setStatus("Трафик");
		TrafficStats.loadStats();
		StatusCanvas.setProgress(20);
		StatusCanvas.setStatus("Графика");
		ChatCanvas.loadImages();
		StatusCanvas.setProgress(40);
		ChatCanvas.setSmiliesEnabled(app.config.Settings.getBoolean(41, false));
		StatusCanvas.setStatus("Шрифты");
		initFont();
		StatusCanvas.setProgress(60);
		StatusCanvas.setStatus("История");
		Navigator.messageScreen = new ChatCanvas(null, app.config.Settings.getBoolean(32, false));
		Navigator.messageScreen.currentIcon = ChatCanvas.smilesStrip;
		
		Roster.reload();
		StatusCanvas.setProgress(70);
		StatusCanvas.setStatus("Клавиши");
		ChatCanvas.loadKeys();
		StatusCanvas.setProgress(80);
		StatusCanvas.setStatus("JAD настройки");
		StatusCanvas.setProgress(90);
		
		// A missing property leaves ericssonPlatform false; otherwise the test is a
		// case-insensitive substring match on the platform name.
		java.lang.String platform = System.getProperty("microedition.platform");
		if(platform != null) {
			ericssonPlatform = platform.toLowerCase().indexOf("ericsson") != -1;
		}
	}
	
	public void startApp() {
		multime.MultiME.out.println("starting...");
		
		// A later start, after a pause, only refreshes the screen.
		if(started) {
			refreshDisplay(false);
			return;
		}
		// started is only ever set to true, so only the first start reaches the code below.
		started = true;
		
		Navigator.showMainMenu();
		
		if(app.config.Settings.getBoolean(23, false)) {
			MailAgent.connect();
		}
	}
	
	public void pauseApp() {
		multime.MultiME.out.println("PAUSE");
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * Disconnects, saves the roster, then tells the platform the MIDlet is gone; instance is null
	 * afterwards, so a second call throws a NullPointerException at destroyApp.
	 */
	public static void shutdown() {
		MailAgent.disconnect();
		Roster.save();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	public static Timer getTimer() {
		if(timer == null) {
			timer = new Timer();
		}
		return timer;
	}
	
	/**
	 * A cancelled java.util.Timer cannot take new tasks, so the field is cleared and the next
	 * getTimer call builds a fresh one.
	 */
	public static void cancelTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Setting 45, default true, picks BinaryFontReader; otherwise ChatCanvas wrapping is turned
	 * off and the font is read from two bundled resources. A failure is printed and stores false
	 * for setting 40 in the cache only.
	 */
	public static void initFont() {
		try {
			boolean tiledFont = app.config.Settings.getBoolean(45, true);
			if(tiledFont) {
				font = new BinaryFontReader();
			} else {
				ChatCanvas.wrapAround = false;
				font = new FontLoader("/res/font.prs");
				((FontLoader) font).load("/res/font.png");
			}
		} catch(java.lang.Exception e) {
			e.printStackTrace();
			app.config.Settings.setBoolean(40, false);
		}
	}
	
	public void playerUpdate(javax.microedition.media.Player player, java.lang.String event, java.lang.Object eventData) {
		// Compared by reference, relying on the player passing the PlayerListener constants
		// themselves; playback that ends by error or stop frees the player too.
		if(event == javax.microedition.media.PlayerListener.END_OF_MEDIA
				|| event == javax.microedition.media.PlayerListener.ERROR
				|| event == javax.microedition.media.PlayerListener.STOPPED) {
			player.close();
			playbackFinished = true;
		}
	}
	
	/**
	 * Checked in order: blank clears the screen, then a locked status canvas, then a nonzero
	 * MailAgent.loginCode shows the contact list, else the main menu.
	 */
	public static void refreshDisplay(boolean blank) {
		if(blank) {
			display.setCurrent(null);
		} else if(StatusCanvas.isLocked()) {
			display.setCurrent(StatusCanvas.getInstance());
		} else if(MailAgent.loginCode != 0) {
			Navigator.showContactList(false);
		} else {
			Navigator.showMainMenu();
		}
	}
	/**
	 * Puts back only the fields that have initializers, to those values; display, version and
	 * timer are left as they are.
	 */
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("agent.JAgent");
		instance = null;
		playbackFinished = true;
		lightControl = null;
		ericssonPlatform = false;
		font = null;
	}
	/**
	 * Sets every static field, timer included, to null, false or zero.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
		display = null;
		playbackFinished = false;
		lightControl = null;
		ericssonPlatform = false;
		version = null;
		font = null;
		timer = null;
	}
}
