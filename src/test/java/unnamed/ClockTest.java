/*
 * These tests drive the clock through the Emulator. Each one starts it by its launcher index,
 * reads the current Displayable, fires commands by their labels and reads the forms those commands
 * return. Clock members that have no public access (the static sayQueue, hour2word and min2word,
 * and the canvas's paint, schedule, lastHour and boomCounter) are reached by reflection. The
 * static queue and the JVM default time zone are shared, so the helpers clear or restore them
 * around each use.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import multime.Emulator;

public class ClockTest {
	/** The clock's place in the launcher's list (MultiME-2 in the JAD). */
	private static final int CLOCK = 1;

	@Test
	public void clockStartShowsItsFaceAndExitReturnsToTheLauncher() throws Exception {
		Emulator.start(CLOCK);
		Displayable face = Emulator.current();
		// The canvas is matched by its binary name, so a renamed or moved canvas class fails here.
		assertEquals("unnamed.Clock$ClockCanvas", face.getClass().getName());
		int w = face.getWidth(), h = face.getHeight();
		Image shot = Image.createImage(w, h);
		// Paints into an off-screen image the size of the canvas, so its pixels can be read
		// without a display.
		method(face, "paint", Graphics.class).invoke(face, shot.getGraphics());
		int[] rgb = new int[w * h];
		shot.getRGB(rgb, 0, w, 0, 0, w, h);
		// getRGB returns ARGB, so alpha is masked off; pixel 0 is the top-left corner.
		assertEquals("backcolor", 0x000000, rgb[0] & 0xFFFFFF);
		boolean dayName = false;
		// Any pure yellow pixel anywhere passes; where the day name sits is not checked.
		for (int p : rgb) {
			dayName |= (p & 0xFFFFFF) == 0xFFFF00;
		}
		assertTrue("day name in daycolor", dayName);
		assertTrue(Emulator.command("Выход") instanceof List);
	}

	@Test
	public void settingsAreSavedOnExitAndReadOnStart() throws Exception {
		Emulator.start(CLOCK);
		// Form items are addressed by position: 0 and 6 are text fields, 2 is a choice group and 7
		// is the volume field.
		Form form = (Form) Emulator.command("Параметры");
		((TextField) form.get(0)).setString("2500");
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, false);
		((TextField) form.get(7)).setString("150");
		// The old text is kept so it can be compared after the field is emptied and the clock
		// restarted.
		String minutes = ((TextField) form.get(6)).getString();
		((TextField) form.get(6)).setString("");
		Emulator.command("Ok");
		// Exiting comes after Ok, so the second start below reads whatever was stored then.
		Emulator.command("Выход");

		Emulator.start(CLOCK);
		form = (Form) Emulator.command("Параметры");
		assertEquals("2500", ((TextField) form.get(0)).getString());
		assertFalse(((ChoiceGroup) form.get(2)).isSelected(0));
		// 150 was entered but 100 comes back, so the stored volume is capped at 100.
		assertEquals("volume clamped", "100", ((TextField) form.get(7)).getString());
		// An emptied field does not overwrite the earlier value; the old text is read back.
		assertEquals("emptied field kept", minutes, ((TextField) form.get(6)).getString());
		Emulator.command("Отмена");
		Emulator.command("Выход");
	}

	@Test
	public void spokenTimeQueuesWordFiles() throws Exception {
		// For 21:45 the hour is queued as 20 and 1 followed by 1h, and the minutes as 40 and 5
		// followed by 5m. Hour words always come before minute words.
		assertEquals("[20.amr, 1.amr, 1h.amr, 40.amr, 5.amr, 5m.amr]", say(21, 45));
		assertEquals("[0.amr, 5h.amr, 0.amr, 5m.amr]", say(0, 0));
		assertEquals("[11.amr, 5h.amr, 14.amr, 5m.amr]", say(11, 14));
		assertEquals("[2.amr, 2h.amr, 1a.amr, 1m.amr]", say(2, 1));
		assertEquals("[1.amr, 1h.amr, 50.amr, 2e.amr, 2m.amr]", say(1, 52));
	}

	@Test
	public void hourChimeStrikesTheHourOnATwelveHourDial() throws Exception {
		Emulator.start(CLOCK);
		Displayable face = Emulator.current();
		// Hour 15 gives 3 strikes and hour 0 gives 12, as on a twelve-hour dial.
		assertEquals(3, strikesAt(face, 15));
		assertEquals(12, strikesAt(face, 0));
		Emulator.command("Выход");
	}

	/** The words the clock queues for h:m; each must ship as a sound file. */
	private static String say(int h, int m) throws Exception {
		Field f = Clock.class.getDeclaredField("sayQueue");
		f.setAccessible(true);
		Vector queue = (Vector) f.get(null);
		// The queue is static, so it is emptied first to keep words from earlier calls out of the
		// result.
		queue.removeAllElements();
		Clock.hour2word(h);
		Clock.min2word(m);
		for (int i = 0; i < queue.size(); i++) {
			// Each queued word must exist as a resource under /sound/, named with the word in the
			// failure message.
			assertNotNull(queue.elementAt(i).toString(), Clock.class.getResource("/sound/" + queue.elementAt(i)));
		}
		return queue.toString();
	}

	/** The strike count the clock's tick sets when the hour turns to this one. */
	private static int strikesAt(Object face, int hour) throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks a whole-hour zone whose local hour equals the one asked for. For hour 15 at 10
		// UTC: (15-10+36)%24-12 = 5, so UTC+5 gives 15. The +36 keeps the sum positive, and the
		// -12 keeps the offset in -12..+11.
		TimeZone.setDefault(new SimpleTimeZone(((hour - utc + 36) % 24 - 12) * 3600000, "test"));
		try {
			// lastHour is set to -1 before schedule runs, so the current hour counts as newly
			// turned.
			field(face, "lastHour").setLong(face, -1);
			method(face, "schedule").invoke(face);
			return field(face, "boomCounter").getInt(face);
		} finally {
			// Restores the default zone even when reflection throws, so later tests are not
			// affected.
			TimeZone.setDefault(zone);
		}
	}

	private static Method method(Object o, String name, Class... types) throws Exception {
		// getDeclaredMethod searches only the runtime class itself, not its superclasses;
		// setAccessible lets non-public members be invoked.
		Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
