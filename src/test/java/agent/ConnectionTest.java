/*
 * Checks connecting, disconnecting and login failures of the agent against the test server, using
 * bob as a RawClient where another user is needed. Each test ends with tearDown's logout, which
 * disconnects and shows the main menu whatever the test left on screen. aliceWithBobOnline and
 * select are shared helpers; select acts on whichever ChatCanvas is current.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import multime.Emulator;

public class ConnectionTest {
	@After
	public void tearDown() throws Exception {
		AgentFixture.logout();
	}

	@Test
	public void connectShowsTheContactListWithGroupsAndHeader() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		String rows = AgentStartTest.rows(Navigator.contactList);
		assertTrue(rows, rows.startsWith("Друзья(0/1)\nБоб\n"));
		// "Мама" appears further down, in a later row.
		assertTrue(rows, rows.indexOf("Мама") > 0);
		// header: online/total, unread mail count, traffic and time
		assertTrue(rows, rows.matches("(?s).*\n0/2 2 \\d+Кб \\d\\d:\\d\\d\n$"));
		// keep-alive: a ping within the server's period of 2 s
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				// Polls the server log for up to 5 s; startAgent set the server's ping period to 2
				// s.
				return Boolean.valueOf(AgentFixture.server.log.contains("alice@mail.ru: PING"));
			}
		});
	}

	@Test
	public void disconnectLeavesTheListOfflineUnderTheMainMenu() throws Exception {
		AgentFixture.RawClient bob = aliceWithBobOnline();
		Contact bobContact = Roster.findContact("bob@mail.ru");
		// Меню opens the contact menu, whose row with id 1 disconnects and leads back to the main
		// menu.
		Emulator.command("Меню");
		select(1);
		assertSame(Navigator.mainMenu, Emulator.command("Выбрать"));
		assertFalse(MailAgent.isOnline());
		// Offline, bob's contact drops to status 0, and the main menu again starts with
		// Подключиться.
		assertEquals(0, bobContact.status);
		assertTrue(AgentStartTest.rows(Navigator.mainMenu).startsWith("Подключиться\n"));
		// Row id 10 of the main menu still shows the contact list while offline.
		select(10);
		Emulator.command("Выбрать");
		assertSame(Navigator.contactList, Emulator.current());
		bob.close();
	}

	@Test
	public void aServerThatIsNotRunningEndsInAnAlert() throws Exception {
		AgentFixture.startAgent();
		// Binding port 0 and closing it again gives a free port that nothing listens on.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		final int port = closed.getLocalPort();
		closed.close();
		Emulator.run(new Emulator.Task() {
			public void call() {
				app.config.Settings.setString(21, "" + port);
				MailAgent.connect();
			}
		});
		// The failed connect ends in this alert and in STATE_OFFLINE.
		assertEquals("Ошибка соединения", AgentFixture.awaitAlert());
		assertEquals(MailAgent.STATE_OFFLINE, MailAgent.state);
	}

	@Test
	public void autoConnectLogsInOnStart() throws Exception {
		AgentFixture.startAgent();
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Setting 10 takes the account as Base64 of "login|password"; turning 23 on makes
				// the next start connect by itself.
				app.config.Settings.setString(10, Base64.encode("bob@mail.ru|bob123".getBytes()));
				app.config.Settings.setString(22, "127.0.0.1");
				app.config.Settings.setString(21, "" + AgentFixture.server.getMrimPort());
				app.config.Settings.setBoolean(23, true);
				// saveConfig writes all of this before the shutdown, so Emulator.start reads it
				// back.
				app.config.Settings.saveConfig();
				JAgent.shutdown();
			}
		});
		Emulator.start(0);
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(MailAgent.isOnline() && Emulator.current() == Navigator.contactList);
			}
		});
		// The agent came up as bob, from the saved account.
		assertEquals("bob@mail.ru", Navigator.login);
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Switched off again so that later starts in this JVM do not log in on their own.
				app.config.Settings.setBoolean(23, false);
			}
		});
	}

	/** Logs the agent in as alice, then bob, and waits until alice's list shows bob online. */
	static AgentFixture.RawClient aliceWithBobOnline() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		final Contact bobContact = Roster.findContact("bob@mail.ru");
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				// The RawClient logged in with status 1, so 1 here means bob's login has reached
				// alice's list.
				return Boolean.valueOf(bobContact.status == 1);
			}
		});
		return bob;
	}

	/** Moves the selection of the current ChatCanvas to the row with this id. */
	static void select(final int id) throws Exception {
		// Runs on the event thread; the current screen must be a ChatCanvas, or the cast fails.
		Emulator.run(new Emulator.Task() {
			public void call() {
				((ChatCanvas) JAgent.display.getCurrent()).selectById(id, false);
			}
		});
	}

	@Test
	public void refusedLoginShowsAnAlertAndLeavesTheMenu() throws Exception {
		// connect is used instead of login, so the test does not wait for the contact list.
		AgentFixture.connect("alice@mail.ru", "wrong");
		String alert = AgentFixture.awaitAlert();
		// The alert text says the server refused the login ("отклонил").
		assertTrue(alert, alert.indexOf("отклонил") >= 0);
		assertFalse(MailAgent.isOnline());
	}

	@Test
	public void statusChangesReachTheOtherUser() throws Exception {
		AgentFixture.RawClient bob = aliceWithBobOnline();
		Emulator.run(new Emulator.Task() {
			public void call() {
				ChatActions.setStatus(2);
			}
		});
		// Bob gets 0x100F with the status at 0, the address length at 4 and alice's address from
		// 8.
		Packet p = bob.expect(0x100F);
		assertEquals(2, ConfigLoader.readInt(p.payload, 0));
		assertEquals("alice@mail.ru", ConfigLoader.readCp1251String(p.payload, 8, ConfigLoader.readInt(p.payload, 4)));
		// setStatus also sets ChatMessage.date.
		assertTrue(ChatMessage.date != null);
		bob.close();
	}

	@Test
	public void secondLoginOfTheSameUserDisconnectsTheFirst() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		// A second session of alice, opened through a RawClient, takes the account over.
		AgentFixture.RawClient second = new AgentFixture.RawClient("alice@mail.ru", "alice123", 1);
		assertEquals("Вы отключены т.к. Агент запущен дважды", AgentFixture.awaitAlert());
		assertFalse(MailAgent.isOnline());
		// Offline, bob's contact is back at status 0.
		assertEquals(0, Roster.findContact("bob@mail.ru").status);
		second.close();
	}
}
