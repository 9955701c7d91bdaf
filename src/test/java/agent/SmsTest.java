/*
 * Tests sending SMS from the contact list and to a phone contact, transliteration, and number
 * choice from the phone book. setUp logs in and clears the server's smsLog, so waitForSms only
 * sees this test's lines, each the number, a space and the text. A send counts once the server has
 * logged it and the alert says Отправлено.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import multime.Emulator;

public class SmsTest {
	@Before
	public void setUp() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		// The log is shared across tests, so it is emptied after login.
		AgentFixture.server.smsLog.clear();
	}

	@After
	public void tearDown() throws Exception {
		AgentFixture.logout();
	}

	private static void type(final Form form, final int item, final String text) throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				((TextField) form.get(item)).setString(text);
			}
		});
	}

	private static void waitForSms(final String line) throws Exception {
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				// Both must hold: the server's record and the confirmation shown to the user.
				return Boolean.valueOf(AgentFixture.server.smsLog.contains(line)
						&& "Отправлено".equals(AgentFixture.alertText()));
			}
		});
	}

	@Test
	public void smsFromTheContactListGoesOutWithTheNumberNormalised() throws Exception {
		Form form = (Form) Emulator.command("СМС");
		// A leading 8 becomes 7: 89161234567 is sent as 79161234567.
		type(form, 0, "89161234567");
		type(form, 1, "Привет");
		// The form's send command is labelled Ответ.
		Emulator.command("Ответ");
		waitForSms("79161234567 Привет");
		// a leading + is dropped
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Brings the contact list back on the event thread, so the СМС command is found
				// again.
				Navigator.showContactList(false);
			}
		});
		form = (Form) Emulator.command("СМС");
		type(form, 0, "+79031112233");
		type(form, 1, "Ещё");
		Emulator.command("Ответ");
		waitForSms("79031112233 Ещё");
	}

	@Test
	public void smsToAContactGoesToThePickedNumber() throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				// Selects the Мама row by its index in the list's text.
				Navigator.contactList.selectItem(
						Arrays.asList(AgentStartTest.rows(Navigator.contactList).split("\n")).indexOf("Мама"));
			}
		});
		final Form form = (Form) Emulator.command("Выбрать");
		// Choosing a phone contact opens the SMS form titled with the contact's name.
		assertEquals("СМС для Мама", form.getTitle());
		Emulator.run(new Emulator.Task() {
			public void call() {
				((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
			}
		});
		type(form, 1, "Позвони");
		Emulator.command("Ответ");
		waitForSms("79037778899 Позвони");
		// Newlines become spaces because the message row may wrap.
		assertTrue(AgentStartTest.rows(Navigator.messageScreen).replace('\n', ' ').indexOf("СМС 79037778899: Позвони") >= 0);
	}

	@Test
	public void translitTurnsTheTextIntoLatinLetters() throws Exception {
		Form form = (Form) Emulator.command("СМС");
		type(form, 1, "Щука съела ёжика, Юля!");
		Emulator.command("Транслит");
		// Щ becomes Sch, ъ is dropped, ё yo, ж zh, Ю Yu and я ya; other characters stay.
		assertEquals("Schuka sela yozhika, Yulya!", ((TextField) form.get(1)).getString());
	}

	@Test
	public void phoneBookChoiceFillsTheNumberWithoutPlus() throws Exception {
		Form form = (Form) Emulator.command("СМС");
		ChatCanvas book = (ChatCanvas) Emulator.command("Справочник");
		assertEquals("Мама\nРабота\nСергей\nТакси\n", AgentStartTest.rows(book));
		// The fourth entry, Такси, shows icon 2.
		assertEquals(2, ((MessageItem) book.items.elementAt(3)).icon);
		// down three rows to Такси, then fire
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-5);
		assertSame(form, Emulator.current());
		// Choosing an entry returns to the same form with the number filled in without its plus.
		assertEquals("74957777777", ((TextField) form.get(0)).getString());
	}
}
