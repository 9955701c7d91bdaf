/*
 * Stand-in for MultiME's program base class: one bundled program that the launcher
 * (multime.MultiME) starts inside the one real MIDlet.
 */
package multime;

public abstract class FakeMIDlet {
	FakeDisplay display;

	protected abstract void startApp() throws javax.microedition.midlet.MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException;

	public final String getAppProperty(String key) {
		return MultiME.instance.getAppProperty(key);
	}

	public final void notifyDestroyed() {
		MultiME.instance.showLauncher();
	}

	public final boolean platformRequest(String url) throws javax.microedition.io.ConnectionNotFoundException {
		return MultiME.instance.platformRequest(url);
	}
}
