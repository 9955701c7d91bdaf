/*
 * Test helper: runs MicroEmulator headless in this JVM with the launcher MIDlet multime.MultiME
 * and the bundle's JAD (RMS in memory, JSR-75 files), once per JVM. Tests start programs through
 * the launcher and look at the screen, all on the emulator's event thread.
 */
package multime;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public final class Emulator {
	private Emulator() {
	}

	/** The launcher MIDlet; the emulator starts on the first call. */
	public static synchronized MultiME launcher() throws Exception {
		if (MultiME.instance == null) {
			String jad = new File(Emulator.class.getResource("/bundle.jad").toURI()).getPath();
			Headless.main(new String[] { "--appclassloader", "system", "--impl",
					"org.microemu.cldc.file.FileSystem", "multime.MultiME", "--propertiesjad", jad });
			for (int i = 0; i < 100 && current() == null; i++) {
				Thread.sleep(50);
			}
		}
		return MultiME.instance;
	}

	/** Starts program number index of the launcher's list, as choosing it would. */
	public static FakeMIDlet start(final int index) throws Exception {
		final FakeMIDlet[] started = new FakeMIDlet[1];
		launcher();
		run(new Task() {
			public void call() throws Exception {
				started[0] = MultiME.instance.start(index);
			}
		});
		return started[0];
	}

	/** The screen shown once every queued event has run. */
	public static Displayable current() throws Exception {
		run(new Task() {
			public void call() {
			}
		});
		return Display.getDisplay(MultiME.instance).getCurrent();
	}

	/** Presses and releases a key on the current screen. */
	public static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess(MultiME.instance).getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess(MultiME.instance).getDisplayAccess().keyReleased(keyCode);
		current();
	}

	/** Fires the command with this label on the current screen; returns the screen after it. */
	public static Displayable command(String label) throws Exception {
		final Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(screen);
		for (int i = 0; i < list.size(); i++) {
			final Command c = (Command) list.elementAt(i);
			if (c.getLabel().equals(label)) {
				run(new Task() {
					public void call() {
						MIDletBridge.getMIDletAccess(MultiME.instance).getDisplayAccess().commandAction(c, screen);
					}
				});
				return current();
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** Something to run on the event thread. */
	public interface Task {
		void call() throws Exception;
	}

	/** Runs the task on the emulator's event thread and waits for it; its failure is rethrown. */
	public static void run(final Task task) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failed = new Throwable[1];
		Display.getDisplay(MultiME.instance).callSerially(new Runnable() {
			public void run() {
				try {
					task.call();
				} catch (Throwable e) {
					failed[0] = e;
				} finally {
					done.countDown();
				}
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("event thread did not run the task");
		}
		if (failed[0] instanceof Error) {
			throw (Error) failed[0];
		} else if (failed[0] != null) {
			throw (Exception) failed[0];
		}
	}
}
