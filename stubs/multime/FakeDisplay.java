/*
 * Stand-in for MultiME's display wrapper: hands everything to the real Display; a program that
 * hides itself with setCurrent(null) brings the launcher back.
 */
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay {
	private final Display display;

	FakeDisplay(Display display) {
		this.display = display;
	}

	public static FakeDisplay getDisplay(FakeMIDlet midlet) {
		if (midlet.display == null) {
			midlet.display = new FakeDisplay(Display.getDisplay(MultiME.instance));
		}
		return midlet.display;
	}

	public void setCurrent(Displayable next) {
		if (next == null) {
			MultiME.instance.showLauncher();
		} else {
			display.setCurrent(next);
		}
	}

	public void setCurrent(Alert alert, Displayable next) {
		display.setCurrent(alert, next);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public void callSerially(Runnable r) {
		display.callSerially(r);
	}

	public boolean flashBacklight(int duration) {
		return display.flashBacklight(duration);
	}

	public boolean vibrate(int duration) {
		return display.vibrate(duration);
	}
}
