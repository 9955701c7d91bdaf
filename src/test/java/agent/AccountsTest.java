/*
 * Drives the agent's menus through multime.Emulator as a user would, picking list rows by their
 * text and typing into forms. It then checks what the screens show and what lands in the record
 * stores "Config", "Config2" and "Traffic". The tests cover adding and choosing accounts, the cost
 * form, the traffic screen and the totals kept across an exit and a restart. Each test starts the
 * agent through AgentFixture, which starts it only when no instance is running, so the agent's
 * static state carries over from earlier tests.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.config.Settings;
import app.ui.RecordStoreConfig;
import multime.Emulator;

public class AccountsTest {
	/** Moves to the row with this text on the current list screen and fires its command. */
	static void choose(String row, String command) throws Exception {
		final ChatCanvas c = (ChatCanvas) Emulator.current();
		// Rows come from the canvas text split at each newline; with two equal rows the first one
		// is taken.
		final int i = Arrays.asList(AgentStartTest.rows(c).split("\n")).indexOf(row);
		assertTrue(row + " in " + AgentStartTest.rows(c), i >= 0);
		// The selection moves on the event thread before the command is fired on that row.
		Emulator.run(new Emulator.Task() {
			public void call() {
				c.selectItem(i);
			}
		});
		Emulator.command(command);
	}

	/**
	 * Fills the current form's items in order, each cast to TextField; a null leaves that field as
	 * it is, as "1.5", null, "10" does for the second field.
	 */
	static void type(String... values) throws Exception {
		Form form = (Form) Emulator.current();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				((TextField) form.get(i)).setString(values[i]);
			}
		}
	}

	@Test
	public void accountAddedAndChosenBecomesCurrentAndLogsIn() throws Exception {
		AgentFixture.startAgent();
		Emulator.run(new Emulator.Task() {
			public void call() {
				Settings.setString(22, "127.0.0.1");
				Settings.setString(21, "" + AgentFixture.server.getMrimPort());
				Navigator.showMainMenu();
			}
		});
		// On this first visit no account is stored yet, so Отмена on that screen goes straight
		// back to the main menu.
		choose("Настройки", "Выбрать");
		choose("Учетная запись", "Выбрать");
		assertSame(Navigator.mainMenu, Emulator.command("Отмена"));
		choose("Настройки", "Выбрать");
		choose("Учетная запись", "Выбрать");
		// Bob's account is entered first; Добавить then opens a second form, for alice.
		type("bob@mail.ru", "bob123");
		Emulator.command("OK");
		Emulator.command("Добавить");
		type("alice@mail.ru", "alice123");
		Emulator.command("OK");
		choose("alice@mail.ru", "OK");
		assertSame(Navigator.mainMenu, Emulator.current());
		assertEquals("alice@mail.ru", ((ItemPart) Navigator.mainMenu.titleBar.parts.elementAt(0)).text);
		// Key "10" of "Config" holds the chosen account as Base64 of "login|password", while
		// "Config2" keeps both accounts that were entered.
		String stored = (String) new RecordStoreConfig("Config").loadMap().get("10");
		assertEquals("alice@mail.ru|alice123", new String(Base64.decode(stored)));
		assertEquals(2, new RecordStoreConfig("Config2").loadEntries().length);
		choose("Подключиться", "Выбрать");
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(MailAgent.isOnline() && Emulator.current() == Navigator.contactList);
			}
		});
		assertTrue(AgentStartTest.rows(Navigator.contactList).startsWith("Друзья(0/1)\nБоб\n"));
		AgentFixture.logout();
	}

	@Test
	public void costFormIsSavedAndShownAgainButBackKeepsIt() throws Exception {
		AgentFixture.startAgent();
		Emulator.run(new Emulator.Task() {
			public void call() {
				Navigator.showSettings();
			}
		});
		choose("Стоимость", "Выбрать");
		// The price 1.5 is stored under key 90 as 150000, and the form shows it back as "1.50".
		type("1.5", null, "10");
		Emulator.command("Сохранить");
		Hashtable stored = new RecordStoreConfig("Config").loadMap();
		assertEquals("150000", stored.get("90"));
		assertEquals("10", stored.get("92"));
		choose("Стоимость", "Выбрать");
		assertEquals("1.50", ((TextField) ((Form) Emulator.current()).get(0)).getString());
		type("9");
		// Назад drops the typed 9, so key 90 still reads 150000.
		Emulator.command("Назад");
		assertEquals(150000, Settings.getInt(90, 0));
	}

	@Test
	public void trafficShowsSentAndReceivedWithTheirCosts() throws Exception {
		AgentFixture.startAgent();
		Emulator.run(new Emulator.Task() {
			public void call() {
				// On the same scale, 5000000 is 50.00 roubles a block, and 92 is the block size in
				// Kb.
				Settings.setInt(90, 5000000);
				Settings.setInt(92, 50);
				TrafficStats.staticClinitSuperClone();
				// This is the sent total from before the session; the next two calls add the
				// session's bytes to both the session counts and the totals.
				TrafficStats.totalBytesSent = 102400;
				TrafficStats.addSentBytes(1000);
				TrafficStats.addReceivedBytes(60000);
				Navigator.showMainMenu();
			}
		});
		choose("Трафик", "Выбрать");
		// 50 Kb blocks at 50 roubles, any started block in full
		String rows = AgentStartTest.rows(Navigator.trafficScreen).replace('\n', ' ');
		// Sent 1000 bytes is 0 Kb but one started block, so 50.00. Received 60000 bytes is 58 Kb
		// (60000/1024, rounded down) and spans two 51200-byte blocks, so 100.00. The sent total of
		// 103400 bytes is 100 Kb and three blocks, so 150.00.
		assertTrue(rows, rows.startsWith("Сессия с " + TrafficStats.statsPeriodLabel
				+ " Передано: 0 Кб (1000 байт) 50.00 руб. Принято: 58 Кб (60000 байт) 100.00 руб. Всего с "
				+ TrafficStats.statsStartDate
				+ " Передано: 100 Кб (103400 байт) 150.00 руб. Принято: 58 Кб (60000 байт) 100.00 руб."));
	}

	@Test
	public void exitSavesTheListAndTrafficForTheNextStart() throws Exception {
		// Bob's message must be counted on his contact before the exit, so that the next start can
		// show it.
		AgentFixture.login("alice@mail.ru", "alice123");
		AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		bob.message("alice@mail.ru", "привет", 0);
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(Roster.findContact("bob@mail.ru").count == 1);
			}
		});
		bob.close();
		Emulator.command("Меню");
		// Выход from the menu goes offline and back to the launcher's List.
		choose("Выход", "Выбрать");
		assertTrue(Emulator.current() instanceof List);
		assertFalse(MailAgent.isOnline());
		final int sent = TrafficStats.totalBytesSent, received = TrafficStats.totalBytesReceived;
		assertTrue(sent > 0 && received > 0);
		// "Traffic" stores the sent total under "ti" and the received total under "to".
		Hashtable saved = new RecordStoreConfig("Traffic").loadMap();
		assertEquals(sent + "/" + received, saved.get("ti") + "/" + saved.get("to"));
		// The restart runs in the same JVM: the totals come back from the store, while the session
		// counts start from zero.
		Emulator.start(0);
		assertEquals(sent, TrafficStats.totalBytesSent);
		assertEquals(received, TrafficStats.totalBytesReceived);
		choose("Трафик", "Выбрать");
		String rows = AgentStartTest.rows(Navigator.trafficScreen).replace('\n', ' ');
		assertTrue(rows, rows.indexOf(" Передано: 0 Кб (0 байт) 0.00 руб. Принято: 0 Кб (0 байт) 0.00 руб. Всего с ") > 0);
		Emulator.command("Назад");
		choose("Контакт-лист", "Выбрать");
		assertTrue(AgentStartTest.rows(Navigator.contactList).startsWith("Друзья(0/1)\nБоб\n"));
		// With setting 42 on, opening Боб's chat shows the message kept from before the exit.
		Settings.setBoolean(42, true);
		choose("Боб", "Выбрать");
		assertTrue(AgentStartTest.rows(Navigator.messageScreen).indexOf("привет") > 0);
	}
}
