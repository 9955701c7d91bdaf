/*
 * Drives the agent's contact and group editing through its screens, by keys and menu commands, and
 * checks both the client's Roster and the lines the test server stores for alice. choose moves the
 * selection by key presses, pick chooses a row and then fires a command, and type fills and
 * confirms the input form that a command opens. server and listShows poll through
 * AgentFixture.waitFor, because the server and the list change after the UI call returns. Each
 * test logs in on its own.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import multime.Emulator;

public class ContactsTest {
	@After
	public void tearDown() throws Exception {
		// Logging out after every test keeps one test's session from carrying into the next login.
		AgentFixture.logout();
	}

	/** Moves the selection of the list on screen, by keys, to the row with this text. */
	static void choose(String text) throws Exception {
		// The cast fails with ClassCastException if the screen on top is not a ChatCanvas list.
		ChatCanvas canvas = (ChatCanvas) Emulator.current();
		String[] rows;
		// The rows are read once into an array, so the key presses below walk a snapshot of the
		// list.
		synchronized (Navigator.class) { // not while the list is rebuilt
			rows = AgentStartTest.rows(canvas).split("\n");
		}
		int target = 0;
		// A row matches on its exact text or on the text followed by "(", so "Семья" finds the
		// group row "Семья(0/0)". If no row matches, the index runs past the array and this throws
		// ArrayIndexOutOfBoundsException.
		while (!rows[target].equals(text) && !rows[target].startsWith(text + "("))
			target++;
		// Each press moves one step toward the target, re-reading selectedIndex every time; with
		// row 1 selected and target 4 that is three DOWN presses.
		while (canvas.selectedIndex != target)
			AgentFixture.press(canvas, canvas.selectedIndex < target ? Canvas.DOWN : Canvas.UP);
	}

	/** Chooses the row, then fires the command. */
	static void pick(String row, String command) throws Exception {
		choose(row);
		// Emulator.command throws AssertionError when the screen shown after choose has no command
		// with this label.
		Emulator.command(command);
	}

	/** Types the value (null: none) into the input form on screen and presses Ok. */
	static void type(final String value) throws Exception {
		// The form's first item must be the TextField; the form is taken before any change.
		final Form form = (Form) Emulator.current();
		// Null leaves the field as it is, which is how confirmation forms such as the delete
		// question are answered.
		if (value != null)
			Emulator.run(new Emulator.Task() {
				public void call() {
					((TextField) form.get(0)).setString(value);
				}
			});
		Emulator.command("Ok");
	}

	/** Waits until the server holds this line of alice's list (has = true) or not. */
	static void server(final String line, final boolean has) throws Exception {
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				// Comparing contains with has lets one poll wait either for the line to appear or
				// for it to be gone.
				return Boolean.valueOf(AgentFixture.server.contactLines("alice@mail.ru").contains(line) == has);
			}
		});
	}

	/** Waits until the contact list shows this text. */
	static void listShows(final String text) throws Exception {
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				synchronized (Navigator.class) {
					// Callers wrap the text in newlines so it matches a whole row, not part of a
					// longer one.
					return Boolean.valueOf(AgentStartTest.rows(Navigator.contactList).indexOf(text) >= 0);
				}
			}
		});
	}

	/**
	 * Opens the Друзья group's menu, picks Добавить контакт and types the address into the form
	 * that follows.
	 */
	static void addToFriends(String address) throws Exception {
		pick("Друзья", "Группа...");
		pick("Добавить контакт", "OK");
		type(address);
	}

	@Test
	public void contactIsAddedDeletedRenamedAndMovedAcrossAReconnect() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		addToFriends("carol@mail.ru");
		// The stored line carries the address in its first two fields, since no other name was
		// given.
		server("carol@mail.ru|carol@mail.ru|0|0|1|", true);
		listShows("\ncarol@mail.ru\n");
		pick("Мама", "Контакт...");
		pick("Удалить", "Выбрать");
		// Deleting asks first; the question is the first item of the form, and type(null) answers
		// it with Ok.
		assertEquals("Вы действительно хотите удалить контакт: Мама",
				((StringItem) ((Form) Emulator.current()).get(0)).getText());
		type(null);
		// The client drops the contact at once, while the server's copy is polled for below.
		assertNull(Roster.findContact("phone"));
		server("phone|Мама|102|1048576|0|79031112233,79037778899", false);
		// the server drops Мама on the next login, so the ids after it shift
		Emulator.command("Меню");
		// Disconnecting and connecting again through the menu makes the client reload its list
		// from the server.
		pick("Отключиться", "Выбрать");
		pick("Подключиться", "Выбрать");
		// Waiting for the contact list itself matters, because pick casts the current screen to
		// ChatCanvas.
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(Emulator.current() == Navigator.contactList);
			}
		});
		pick("carol@mail.ru", "Контакт...");
		pick("Переименовать", "Выбрать");
		// Renaming changes only the second field of the stored line.
		type("Карина");
		server("carol@mail.ru|Карина|0|0|1|", true);
		pick("Карина", "Контакт...");
		pick("Переместить", "Выбрать");
		pick("Работа", "OK");
		// The chosen group is stored as a number; Работа ends up as 1 both here and on the server.
		assertEquals(1, Roster.findContact("carol@mail.ru").group);
		server("carol@mail.ru|Карина|1|0|1|", true);
	}

	@Test
	public void groupIsAddedAndRemoved() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		// A group is added from the Группа... menu of any existing group, here Работа.
		pick("Работа", "Группа...");
		pick("Добавить", "OK");
		type("Семья");
		// A new group shows its counts in parentheses, which is why choose also accepts text
		// followed by "(".
		listShows("\nСемья(0/0)\n");
		assertTrue(AgentFixture.server.groupNames("alice@mail.ru").contains("Семья"));
		pick("Семья", "Группа...");
		pick("Удалить", "OK");
		type(null);
		// Right after removal the roster already has Телефонные контакты at index 2; the server is
		// then polled until it drops Семья.
		assertEquals("Телефонные контакты", Roster.groupAt(2).name);
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(!AgentFixture.server.groupNames("alice@mail.ru").contains("Семья"));
			}
		});
	}

	@Test
	public void authorisationIsAskedAndGrantedBothWays() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		// b is fetched before the message arrives and its fields are read later, so the test
		// relies on the roster updating this same object.
		final Contact b = Roster.findContact("bob@mail.ru");
		bob.message("alice@mail.ru", Base64.encode(AgentFixture.cat(new byte[][] { AgentFixture.ul(2),
				AgentFixture.lps("Bob"), AgentFixture.lps("Добавь меня") })), 8);
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				// Both the flag bit and unread must be set before the row is looked for.
				return Boolean.valueOf((b.flags & 0x1000000) != 0 && b.unread);
			}
		});
		listShows("\n" + b.title + "\n");
		pick(b.title, "Контакт...");
		pick("Авторизовать", "Выбрать");
		Packet ack = bob.expect(0x1021);
		assertEquals("alice@mail.ru", ConfigLoader.readCp1251String(ack.payload, 4, 13));
		bob.close();
		// the other way: a sender not in the list is added, asked, and grants it
		Emulator.command("Назад");
		AgentFixture.RawClient dasha = new AgentFixture.RawClient("dasha@list.ru", "dasha123", 1);
		// A plain message from a sender the list does not hold makes the client add that sender.
		dasha.message("alice@mail.ru", "Привет", 0);
		listShows("\ndasha@list.ru\n");
		final Contact d = Roster.findContact("dasha@list.ru");
		// The unknown sender lands in group 103.
		assertEquals(103, d.group);
		pick("dasha@list.ru", "Контакт...");
		pick("Добавить", "Выбрать");
		// Adding sends a request whose int at offset 4 has bit 8 set, and moves the contact to
		// group 0 with flags 1.
		Packet request = dasha.expect(0x1009);
		assertTrue((ConfigLoader.readInt(request.payload, 4) & 8) != 0);
		assertEquals(0, d.group);
		assertEquals(1, d.flags);
		// Once dasha answers naming alice, the test waits for the contact's flags to drop back to
		// 0.
		dasha.send(0x1020, AgentFixture.lps("alice@mail.ru"));
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(d.flags == 0);
			}
		});
		dasha.close();
	}

	@Test
	public void ignoreIsKeptAcrossALoginAndClearedFromItsList() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		pick("Боб", "Контакт...");
		pick("Игнорировать", "Выбрать");
		// Ignoring puts 16 in the fourth field of bob's stored line.
		server("bob@mail.ru|Боб|0|16|0|79265554433", true);
		AgentFixture.logout();
		AgentFixture.login("alice@mail.ru", "alice123");
		// After a fresh login the ignore mark comes back from the server as contactFlags 16.
		assertEquals(16, Roster.findContact("bob@mail.ru").contactFlags);
		Emulator.command("Списки...");
		pick("Игнорировать...", "Выбрать");
		// The ignore list holds only Боб; Удалить empties it and the server line returns to 0.
		assertEquals("Боб\n", AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Emulator.command("Удалить");
		assertEquals("", AgentStartTest.rows((ChatCanvas) Emulator.current()));
		server("bob@mail.ru|Боб|0|0|0|79265554433", true);
	}

	@Test
	public void addingAnUnknownAddressShowsWhatFailed() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		addToFriends("nobody@mail.ru");
		// A failed add shows an alert, and neither the roster nor the server keeps the address.
		assertEquals("Не удалось добавить контакт", AgentFixture.awaitAlert());
		assertNull(Roster.findContact("nobody@mail.ru"));
		assertFalse(AgentFixture.server.contactLines("alice@mail.ru").toString().contains("nobody"));
	}
}
