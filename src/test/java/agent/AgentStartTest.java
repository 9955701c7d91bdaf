/*
 * Holds the row reader that the other agent tests share, plus a start-up test. rows turns a
 * ChatCanvas into one line per item. It locks Navigator.class, the same lock AgentFixture.press
 * holds, so items are not read while a screen is being rebuilt.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.Test;

import multime.Emulator;

public class AgentStartTest {
	/** The texts of a ChatCanvas's rows, read while no screen of Navigator is being rebuilt. */
	static synchronized String rows(ChatCanvas canvas) {
		synchronized (Navigator.class) {
			return text(canvas);
		}
	}

	private static String text(ChatCanvas canvas) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < canvas.items.size(); i++) {
			MessageItem item = (MessageItem) canvas.items.elementAt(i);
			for (int j = 0; j < item.parts.size(); j++) {
				ItemPart part = (ItemPart) item.parts.elementAt(j);
				// A smiley part is written as "[id]", so chat patterns can match it, as in "Ура
				// [5]".
				sb.append(part.smileId != -1 ? "[" + part.smileId + "]" : part.text);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void startShowsTheOfflineMainMenuAndExitReturnsToTheLauncher() throws Exception {
		Emulator.start(0);
		// The private static status field of StatusCanvas is read by reflection.
		Field status = StatusCanvas.class.getDeclaredField("status");
		status.setAccessible(true);
		assertEquals("JAD настройки", status.get(null));
		assertEquals(app.config.Settings.FS_JSR75, app.config.Settings.fileSystem);
		assertSame(Navigator.mainMenu, Emulator.current());
		assertEquals("Подключиться\nСменить статус\nКонтакт-лист\nНастройки\nТрафик\nО программе\nВыход\n",
				rows(Navigator.mainMenu));
		// Выход from the main menu returns the launcher's List.
		assertTrue(Emulator.command("Выход") instanceof List);
	}
}
