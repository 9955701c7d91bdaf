/*
 * Checks how the agent signals events to the user: sounds, vibration, the lock screen's counters,
 * a hot key, and the screen light. phone() makes Speaker the Java Sound mixer through a service
 * file on a class loader given to the event thread, and wraps the emulator's Device in a proxy
 * that notes vibrate. Every sound line asked for and every vibrate call is appended to the shared
 * heard vector, which tests clear before acting and compare as a string. Settings and static flags
 * changed by a test are put back at its end, since they outlive it.
 */
package agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import app.config.Settings;
import multime.Emulator;

public class NoticesTest {
	/** What the phone did: "vibrate", or the Java Sound line a sound asked for (SourceDataLine tone, Clip file). */
	static final Vector heard = new Vector();

	/** A sound device for the emulator's Java Sound calls; a clip ends as it starts. */
	public static class Speaker extends MixerProvider implements InvocationHandler {
		/**
		 * Each proxy made by fake has its own Speaker, so every line keeps its own listener.
		 */
		LineListener listener;
		/**
		 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
		 */
		public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { new Mixer.Info("test", "", "", "") {} }; }
		public Mixer getMixer(Mixer.Info info) { return (Mixer) fake(Mixer.class); }
		static Object fake(Class c) { return Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, new Speaker()); }
		public Object invoke(Object self, Method m, Object[] a) {
			// A line request records the simple name of the asked class, such as SourceDataLine or
			// Clip, and answers with another proxy of that class.
			if (m.getName().equals("getLine")) {
				Class c = ((Line.Info) a[0]).getLineClass();
				heard.add(c.getSimpleName());
				return fake(c);
			} else if (m.getName().equals("addLineListener")) {
				listener = (LineListener) a[0];
			} else if (m.getName().equals("start") && listener != null) {
				// Starting a line that has a listener reports STOP at once, so code waiting for a
				// clip to finish goes on without delay.
				listener.update(new LineEvent((Line) self, LineEvent.Type.STOP, 0));
			}
			Class r = m.getReturnType();
			// Methods returning boolean get true, int and long get zero, and the rest, void
			// included, get null.
			return r == boolean.class ? Boolean.TRUE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
		}
	}

	@BeforeClass
	public static void phone() throws Exception {
		AgentFixture.startAgent();
		File dir = new File("target/notices-speaker");
		new File(dir, "META-INF/services").mkdirs();
		// The file is named after MixerProvider and lists Speaker, the form Java's service lookup
		// reads.
		FileWriter w = new FileWriter(new File(dir, "META-INF/services/" + MixerProvider.class.getName()));
		w.write(Speaker.class.getName());
		w.close();
		// The test's own loader is the parent, so Speaker resolves to the same class and heard is
		// shared.
		ClassLoader speaker = new URLClassLoader(new URL[] { dir.toURI().toURL() }, NoticesTest.class.getClassLoader());
		// the agent's threads (connection, timers) start from the event thread and inherit it
		Emulator.run(() -> Thread.currentThread().setContextClassLoader(speaker));
		Device real = DeviceFactory.getDevice();
		// Every device call goes on to the real device; vibrate is only noted first.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> {
					if (m.getName().equals("vibrate")) heard.add("vibrate");
					return m.invoke(real, a);
				}));
	}

	@After
	public void tearDown() throws Exception {
		// A test that locked the screen is unlocked before logout, so the next test starts from
		// the contact list.
		if (StatusCanvas.isLocked()) Emulator.run(StatusCanvas::unlock);
		AgentFixture.logout();
	}

	static void select(int id) throws Exception {
		ChatCanvas list = (ChatCanvas) Emulator.current();
		Emulator.run(() -> list.selectById(id, false));
		Emulator.command("Выбрать");
	}

	static void hold(int key, boolean down) throws Exception {
		// Press and release are sent apart, unlike Emulator.press, so a test can keep a key down
		// for a time.
		if (down) MIDletBridge.getMIDletAccess(Emulator.launcher()).getDisplayAccess().keyPressed(key);
		else MIDletBridge.getMIDletAccess(Emulator.launcher()).getDisplayAccess().keyReleased(key);
	}

	@Test
	public void newMailReachesTheMailsScreenAndSoundsByItsSetting() throws Exception {
		// With value 1 the mail notice plays a tone, which shows up as one SourceDataLine request.
		Settings.setInt(59, 1);
		AgentFixture.login("alice@mail.ru", "alice123");
		// the login's own MAILBOX_STATUS leaves the count as a number
		AgentFixture.waitFor(() -> Boolean.valueOf(AgentStartTest.rows(Navigator.contactList).indexOf("[36]") < 0));
		// Cleared after login so only the new mail's sound is compared.
		heard.clear();
		AgentFixture.server.sendMail("alice@mail.ru", "carol@mail.ru", "Привет");
		// The count is now framed by spaces in a row, not at its start.
		AgentFixture.waitFor(() -> Boolean.valueOf(AgentStartTest.rows(Navigator.contactList).indexOf(" [36] ") > 0));
		assertEquals("[SourceDataLine]", heard.toString());
		// The mails screen lists the newest mail last.
		String mails = AgentStartTest.rows((ChatCanvas) Emulator.command("Письма"));
		assertTrue(mails, mails.endsWith("От: carol@mail.ru\nТема: Привет\n"));
		assertSame(Navigator.contactList, Emulator.command("Назад"));
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// Once the mails have been viewed, the contact list no longer carries the mails command.
		assertFalse(((Vector) commands.invoke(Navigator.contactList)).contains(Navigator.mailsCommand));
	}

	@Test
	public void lockCountsNoticesAndHashHeldForASecondUnlocks() throws Exception {
		Settings.setBoolean(31, true);
		Settings.setInt(56, 2);
		AgentFixture.login("alice@mail.ru", "alice123");
		Emulator.command("Меню");
		// The first menu entry brings up the lock screen, with the clock shown.
		select(0);
		assertSame(StatusCanvas.getInstance(), Emulator.current());
		assertTrue(StatusCanvas.showClock);
		heard.clear();
		AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		bob.message("alice@mail.ru", "раз", 0);
		bob.message("alice@mail.ru", "два", 0);
		AgentFixture.server.sendMail("alice@mail.ru", "carol@mail.ru", "Тема");
		// count() gives "messageCount (extraCount)"; two messages and one mail make "2 (1)".
		AgentFixture.waitFor(() -> Boolean.valueOf("2 (1)".equals(count())));
		assertTrue(heard.toString(), heard.indexOf("vibrate") >= 0);
		hold('#', true);
		// The key is held 1.2 seconds, more than the one second needed to unlock.
		Thread.sleep(1200);
		hold('#', false);
		assertSame(Navigator.contactList, Emulator.current());
		assertFalse(StatusCanvas.isLocked());
		bob.close();
		// Settings are static, so the vibration value is put back for later tests.
		Settings.setInt(56, 0);
	}

	static String count() throws Exception {
		// Both counters are private static fields, read by reflection with a null owner.
		Field m = StatusCanvas.class.getDeclaredField("messageCount"), e = StatusCanvas.class.getDeclaredField("extraCount");
		m.setAccessible(true);
		e.setAccessible(true);
		return m.get(null) + " (" + e.get(null) + ")";
	}

	@Test
	public void hotKeyChosenInSettingsRunsAndIsKeptAcrossRuns() throws Exception {
		AgentFixture.startAgent();
		select(5);
		select(3);
		select(3);
		select(3);
		// The settings screen now lists key 1 bound to Настройки.
		assertTrue(AgentStartTest.rows((ChatCanvas) Emulator.current()).indexOf("1: Настройки\n") > 0);
		Emulator.command("Назад");
		Emulator.command("Назад");
		Emulator.command("Выход");
		// The in-memory binding is cleared before the restart, so the key must work from what was
		// stored.
		ChatCanvas.keyCodes[3] = 0;
		AgentFixture.startAgent();
		Emulator.press(Canvas.KEY_NUM1);
		assertSame(Navigator.settingsMenu, Emulator.current());
		Emulator.command("Назад");
	}

	@Test
	public void keysLightTheScreenForSetting38sAndWithSetting39StarTogglesIt() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		Emulator.command("Меню");
		select(5);
		select(2);
		((TextField) ((Form) Emulator.current()).get(3)).setString("1");
		Emulator.command("Сохранить");
		Emulator.command("Назад");
		Emulator.command("Назад");
		// Waiting 1.3 seconds, past the one second typed, leaves the light off at 0; any key then
		// lights it to 255.
		Thread.sleep(1300);
		assertEquals(0, JAgent.lightControl.getState());
		Emulator.press(Canvas.KEY_NUM8);
		assertEquals(255, JAgent.lightControl.getState());
		Thread.sleep(1300);
		assertEquals(0, JAgent.lightControl.getState());
		// With setting 39 on, star switches the light on and off instead of just lighting it.
		Settings.setBoolean(39, true);
		Emulator.press(Canvas.KEY_STAR);
		assertEquals(255, JAgent.lightControl.getState());
		Emulator.press(Canvas.KEY_STAR);
		assertEquals(0, JAgent.lightControl.getState());
		Settings.setBoolean(39, false);
	}

	@Test
	public void noticeFollowsTheEventsSettings() throws Exception {
		AgentFixture.startAgent();
		// The file sound used by the cases below.
		Settings.setString(61, "boom.amr");
		// {event, 51 message, 54 online, 59 mail, 56 vibration, quiet mode, what the phone does}
		Object[][] cases = {
				{ 0, 0, 0, 0, 0, false, "[]" },
				{ 0, 1, 0, 0, 1, false, "[vibrate, SourceDataLine]" },
				{ 2, 1, 1, 2, 0, false, "[] audio/amr" },
				{ 1, 0, 2, 0, 1, false, "[Clip] audio/x-wav" },
				{ 0, 0, 0, 0, 2, false, "[]" },
				{ 2, 1, 1, 1, 1, true, "[vibrate]" } };
		for (int i = 0; i < cases.length; i++) {
			Object[] c = cases[i];
			Settings.setInt(51, (Integer) c[1]);
			Settings.setInt(54, (Integer) c[2]);
			Settings.setInt(59, (Integer) c[3]);
			Settings.setInt(56, (Integer) c[4]);
			// Quiet mode leaves only the vibration, as the last case shows.
			Navigator.quietMode = (Boolean) c[5];
			heard.clear();
			// Reset so the comparison shows only the type this signal chose.
			Notifier.mimeType = null;
			Emulator.run(() -> Notifier.signal((Integer) c[0]));
			// The text is heard plus the chosen type; case 2 gives "[] audio/amr": no Java Sound
			// line, but the amr file through a player.
			assertEquals("case " + i, c[6], heard + (Notifier.mimeType != null ? " " + Notifier.mimeType : ""));
		}
		// quietMode is static, so it is turned off for later tests.
		Navigator.quietMode = false;
	}
}
