/*
 * Stand-in for the MultiME host: the one real MIDlet that the emulator starts. It lists the
 * programs named in the JAD (MultiME-1, MultiME-2, ...: "name, icon, class"), starts the chosen
 * FakeMIDlet, and shows the list again when that program ends or hides itself. Its statics are
 * the hooks the bundled classes call, with only the members they use; the key hook gives
 * full-screen canvases a menu of their commands on the soft keys.
 */
package multime;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import multime.misc.PublicKeys;

public class MultiME extends MIDlet implements CommandListener {
	public static PrintStream out = System.out;
	static MultiME instance;

	private final Vector classes = new Vector();
	private final List launcher = new List("MultiME", List.IMPLICIT);
	private final Command exitCommand = new Command("Выход", Command.EXIT, 1);
	/** The program that runs now, or null while the list shows. */
	FakeMIDlet running;

	public MultiME() {
		instance = this;
		for (int n = 1;; n++) {
			String entry = getAppProperty("MultiME-" + n);
			if (entry == null) {
				break;
			}
			int first = entry.indexOf(',');
			int last = entry.lastIndexOf(',');
			launcher.append(entry.substring(0, first).trim(), null);
			classes.addElement(entry.substring(last + 1).trim());
		}
		launcher.addCommand(exitCommand);
		launcher.setCommandListener(this);
	}

	protected void startApp() {
		if (running == null) {
			showLauncher();
		}
	}

	protected void pauseApp() {
		if (running != null) {
			running.pauseApp();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** Starts the program at this place of the list. */
	public FakeMIDlet start(int index) throws Exception {
		running = (FakeMIDlet) Class.forName((String) classes.elementAt(index)).newInstance();
		running.startApp();
		return running;
	}

	void showLauncher() {
		running = null;
		Display.getDisplay(this).setCurrent(launcher);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			notifyDestroyed();
		} else {
			try {
				start(launcher.getSelectedIndex());
			} catch (Exception e) {
				e.printStackTrace();
				showLauncher();
			}
		}
	}

	public static void classLoaded(String name) {
	}

	public static Image createImage(String path, String caller) throws java.io.IOException {
		return Image.createImage(path);
	}

	public static InputStream getResourceAsStream(Class base, String path, String caller) {
		return base.getResourceAsStream(path);
	}

	public static RecordStore openRecordStore(String name, boolean create, String caller) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static String[] listRecordStores(String caller) {
		return RecordStore.listRecordStores();
	}

	public static void deleteRecordStore(String name, String caller) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/** MultiME's own commands come first; this stand-in adds none, so the program handles all. */
	public static boolean previewCommandAction(Object listener, Command c, Displayable d) {
		return false;
	}

	/**
	 * A soft key on a full-screen canvas, which shows no commands of its own, opens the host's
	 * menu of that canvas's commands.
	 */
	public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
		if ((keyCode != -6 && keyCode != -7) || !instance.showCommands((Displayable) canvas)) {
			canvas.__keyPressed(keyCode);
		}
	}

	private boolean showCommands(final Displayable canvas) {
		final DisplayAccess access = MIDletBridge.getMIDletAccess(this).getDisplayAccess();
		final Vector commands = access.getCurrentUI().getCommandsUI();
		if (!access.isFullScreenMode() || commands.isEmpty()) {
			return false;
		}
		final List menu = new List("Меню", List.IMPLICIT);
		final Command back = new Command("Назад", Command.BACK, 1);
		for (int i = 0; i < commands.size(); i++) {
			menu.append(((CommandUI) commands.elementAt(i)).getCommand().getLabel(), null);
		}
		menu.addCommand(back);
		menu.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				Display.getDisplay(MultiME.this).setCurrent(canvas);
				if (c != back) {
					access.commandAction(((CommandUI) commands.elementAt(menu.getSelectedIndex())).getCommand(), canvas);
				}
			}
		});
		Display.getDisplay(this).setCurrent(menu);
		return true;
	}

	public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
		canvas.__keyRepeated(keyCode);
	}

	public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
		canvas.__keyReleased(keyCode);
	}
}
