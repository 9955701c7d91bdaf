/*
 * Plays a chat between the agent, logged in as alice, and a RawClient logged in as bob. It checks
 * both the packets bob receives and the text of the agent's chat screen. A sent line starts with
 * "<<" followed by "*", "+" or "!"; a received line starts with ">>"; both then carry hh:mm. The
 * bob field holds the running test's client so that tearDown can close it. tearDown also switches
 * off the settings some tests turn on, since the agent stays up between tests.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import app.config.Settings;
import multime.Emulator;

public class ChatTest {
	/**
	 * Null until a test connects bob; tearDown closes it only then.
	 */
	private AgentFixture.RawClient bob;

	@After
	public void tearDown() throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Settings 43 and 100 are turned on by single tests and are put back off here, on
				// the event thread, before the logout.
				Settings.setBoolean(43, false);
				Settings.setBoolean(100, false);
				// an unread chat would show Боб's new-message icon before the next message comes
				Contact b = Roster.findContact("bob@mail.ru");
				if (b != null) {
					b.unread = false;
				}
			}
		});
		AgentFixture.logout();
		if (bob != null) {
			bob.close();
		}
	}

	/**
	 * Besides the given setting, this re-applies setting 41 to ChatCanvas, so a smiley switch
	 * takes effect at once; for any other setting the call repeats the current value.
	 */
	private static void set(final int setting, final boolean on) throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				Settings.setBoolean(setting, on);
				ChatCanvas.setSmiliesEnabled(Settings.getBoolean(41, false));
			}
		});
	}

	/** Selects Боб on the contact list: his chat opens, or the text box while it is empty. */
	private static void openBob(boolean textBox) throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Row 0 is the group header "Друзья", so Боб is row 1.
				Navigator.contactList.selectItem(1);
			}
		});
		// command returns the screen it leads to; when that screen is the chat and a text box is
		// wanted, Ответ opens the text box.
		if (!(Emulator.command("Выбрать") instanceof TextBox) && textBox) {
			Emulator.command("Ответ");
		}
	}

	/**
	 * The (?s) in the patterns lets .* span the newlines between rows.
	 */
	private static void waitForChat(final String pattern) throws Exception {
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(AgentStartTest.rows(Navigator.messageScreen).matches(pattern));
			}
		});
	}

	/** Waits for the contact list to show Боб with this icon (its refreshes drop the selection). */
	private static void waitForBobsRow(final int icon) throws Exception {
		// The row can be missing while the list is rebuilt, so an out-of-range index counts as
		// "not yet".
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				try {
					return Boolean.valueOf(Emulator.current() == Navigator.contactList
							&& ((MessageItem) Navigator.contactList.items.elementAt(1)).icon == icon);
				} catch (ArrayIndexOutOfBoundsException e) {
					return Boolean.FALSE;
				}
			}
		});
	}

	/** Logs in as alice; Боб's message "раз" is saved to history, then his chat is cleared. */
	private Contact clearBobsChat() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		bob.message("alice@mail.ru", "раз", 0);
		// Like the other tests, this waits for icon 36 on Боб's row after a message from bob.
		waitForBobsRow(36);
		Contact c = Roster.findContact("bob@mail.ru");
		// Saving first gives the clear a stored history to delete.
		c.saveHistory();
		openBob(false);
		// Очистить... asks before clearing; OK confirms.
		Emulator.command("Очистить...");
		Emulator.command("OK");
		return c;
	}

	/** The flags and the text of a MESSAGE_ACK. */
	private static String ack(Packet p) {
		// The payload holds an int at 0, which bob sends back as the acknowledged id, and the
		// flags at 4. The length of a string starting at 12 sits at 8, and after that string come
		// the text's length and the text. With a 13-byte string, the text length is at 25 and the
		// text at 29.
		int length = ConfigLoader.readInt(p.payload, 8);
		return Integer.toHexString(ConfigLoader.readInt(p.payload, 4)) + " "
				+ ConfigLoader.readCp1251String(p.payload, 16 + length, ConfigLoader.readInt(p.payload, 12 + length));
	}

	@Test
	public void messageReachesTheOtherClientIsMarkedDeliveredAndTheAnswerShows() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		waitForBobsRow(1);
		openBob(true);
		Emulator.run(new Emulator.Task() {
			public void call() {
				Navigator.messageTextBox.setString("Привет");
			}
		});
		Emulator.command("Ответ");
		// Alice's message reaches bob as 0x1009 with flags 0.
		Packet p = bob.expect(0x1009);
		assertEquals("0 Привет", ack(p));
		// Until bob answers, the chat line carries "*".
		waitForChat("(?s).*<<\\*\\d\\d:\\d\\d: Привет\n");
		// Bob answers with alice's address and the id from offset 0 of the packet he got; the
		// line's mark then turns to "+".
		bob.send(0x1011, AgentFixture.cat(new byte[][] { AgentFixture.lps("alice@mail.ru"), AgentFixture.ul(ConfigLoader.readInt(p.payload, 0)) }));
		waitForChat("(?s).*<<\\+\\d\\d:\\d\\d: Привет\n");
		bob.message("alice@mail.ru", "Здравствуй", 0);
		// Bob waits for 0x1012 from the server before the chat is checked.
		bob.expect(0x1012);
		waitForChat("(?s).*\n>>\\d\\d:\\d\\d: Здравствуй\n");
	}

	@Test
	public void messageToAnUnknownAddressGetsTheErrorMark() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		// This contact is not in the roster and has an address the server does not know.
		final Contact nobody = new Contact(1);
		nobody.email = "nobody@mail.ru";
		Emulator.run(new Emulator.Task() {
			public void call() {
				ChatActions.sendMessage(nobody, "Эй", 0, false);
			}
		});
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				// The first line of its chat starts with "<<!" once the error comes back.
				return Boolean.valueOf(nobody.getMessageText(0).startsWith("<<!"));
			}
		});
	}

	@Test
	public void offlineMessageArrivesAtLoginAndIsDeletedOnTheServer() throws Exception {
		AgentFixture.startAgent();
		// A login from an earlier test may still be on the server; waiting until alice is gone
		// makes bob's message an offline one.
		while (AgentFixture.server.isOnline("alice@mail.ru")) {
			Thread.sleep(50);
		}
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		bob.message("alice@mail.ru", "Ты где?\r\nОтветь", 0);
		// Bob waits for 0x1012 so that the message is on the server before alice logs in.
		bob.expect(0x1012);
		AgentFixture.login("alice@mail.ru", "alice123");
		waitForBobsRow(36);
		openBob(false);
		// The "\r\n" sent by bob shows as a single line break.
		waitForChat("(?s)(.*\n)?>>\\d\\d:\\d\\d: Ты где\\?\nОтветь\n");
		// The server log must show the agent deleting the offline message by its number.
		assertTrue(AgentFixture.server.log.toString().matches("(?s).*alice@mail.ru: DELETE_OFFLINE_MESSAGE \\d+[,\\]].*"));
	}

	@Test
	public void typingNoticeGoesOutAfterTenSecondsAndShowsOnTheContact() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		set(43, true);
		// This is an empty message with flags 0x400 from bob; Боб's row then takes icon 27.
		bob.message("alice@mail.ru", "", 0x400);
		waitForBobsRow(27);
		openBob(true);
		// Eight seconds with the text box open, plus up to 5 s in expect, leaves room for a notice
		// sent ten seconds in.
		Thread.sleep(8000);
		// The notice arrives as 0x1009 with flags 0x400 and a text of one space: "400" + " " + "
		// ".
		assertEquals("400  ", ack(bob.expect(0x1009)));
	}

	@Test
	public void smileysShowInTheChatAndTheGridAndCopyPasteCarriesText() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		set(41, true);
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		// ":-D" shows as smiley 5 in the chat.
		bob.message("alice@mail.ru", "Ура :-D", 0);
		waitForBobsRow(36);
		openBob(false);
		waitForChat("(?s)(.*\n)?>>\\d\\d:\\d\\d: Ура \\[5\\]\n");
		// Копировать, then Вставить in the text box, carries the message as text: ":-D", not
		// "[5]".
		Emulator.command("Копировать");
		Emulator.command("Ответ");
		Emulator.command("Вставить");
		// Эмоции opens the grid; key -4 moves right to the second smiley, and Выбрать adds its
		// text ";) ".
		Emulator.command("Эмоции");
		Emulator.press(-4); // right: the second smiley
		Emulator.command("Выбрать");
		assertTrue(Navigator.messageTextBox.getString(), Navigator.messageTextBox.getString().endsWith("Ура :-D ;) "));
	}

	@Test
	public void awayAutoReplyFillsTimeAndDate() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		set(100, true);
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Setting 101 is the reply template. %time% and %date% are filled from
				// ChatMessage.date as "HH:mm" and "dd.MM.yyyy", and status 2 with the reply turned
				// on answers bob's next message.
				Settings.setString(101, "Нет меня с %time%, %date%.");
				ChatActions.setStatus(2);
			}
		});
		bob.message("alice@mail.ru", "Ау", 0);
		// The auto-reply goes out with flags 4.
		assertEquals("4 Нет меня с " + new SimpleDateFormat("HH:mm, dd.MM.yyyy").format(ChatMessage.date) + ".",
				ack(bob.expect(0x1009)));
	}

	@Test
	public void clearingEmptiesTheChatAndDeletesTheStoredHistory() throws Exception {
		final Contact c = clearBobsChat();
		// The history store is named historyPrefix plus the contact id.
		final String store = Navigator.historyPrefix + c.id;
		assertEquals(0, c.count);
		assertEquals("", AgentStartTest.rows(Navigator.messageScreen));
		Emulator.command("Меню");
		Emulator.run(new Emulator.Task() {
			public void call() {
				Navigator.contactActions.selectById(5, false);
			}
		});
		Emulator.command("Выбрать");
		// The first OK leaves the history store in place; only the second removes it, after which
		// loadEntries gives null.
		Emulator.command("OK");
		assertTrue(new app.ui.RecordStoreConfig(store).loadEntries() != null);
		Emulator.command("OK");
		assertEquals(null, new app.ui.RecordStoreConfig(store).loadEntries());
	}

	@Test
	public void emptiedChatAnswersKeysAndTakesNewMessages() throws Exception {
		clearBobsChat();
		// Down, up and copy on an emptied chat must not fail, and the new message then is the only
		// row.
		Emulator.press(-2); // down
		Emulator.press(-1); // up
		Emulator.command("Копировать");
		bob.message("alice@mail.ru", "два", 0);
		waitForChat(">>\\d\\d:\\d\\d: два\n");
		// Назад from the chat leads to the contact list.
		assertEquals(Navigator.contactList, Emulator.command("Назад"));
	}

	@Test
	public void lastMessagesAreSavedAtExitAndFillTheChatAfterRestart() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		waitForBobsRow(1);
		Emulator.run(new Emulator.Task() {
			public void call() {
				// With setting 44 at 2, only the last two of the three messages fill the chat
				// after the restart.
				Settings.setInt(44, 2);
				Navigator.showMainMenu();
			}
		});
		bob.message("alice@mail.ru", "раз", 0);
		bob.message("alice@mail.ru", "два", 0);
		bob.message("alice@mail.ru", "три", 0);
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				Contact c = Roster.findContact("bob@mail.ru");
				return Boolean.valueOf(c.count > 0 && c.getMessageText(c.count - 1).endsWith("три"));
			}
		});
		Emulator.run(new Emulator.Task() {
			public void call() {
				// The main-menu row with id 8 is chosen, then login runs again through startAgent.
				Navigator.mainMenu.selectById(8, false);
			}
		});
		Emulator.command("Выбрать");
		AgentFixture.login("alice@mail.ru", "alice123");
		set(42, true);
		// With setting 42 on, the chat opens with the saved messages.
		openBob(false);
		waitForChat(">>\\d\\d:\\d\\d: два\n>>\\d\\d:\\d\\d: три\n");
	}
}
