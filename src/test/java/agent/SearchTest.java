/*
 * Tests the contact search form, the result cards with paging, and the avatar screen. Each test
 * logs in and points the JVM's HTTP proxy at the test server's HTTP port. searchForm opens the
 * form from the menu; submit presses OK, waits until another screen replaces the form, and returns
 * shown(): the title bar's text and the rows of a ChatCanvas, or otherwise the alert's text. The
 * avatar tests poll the form's items because it fills in later.
 */
package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import multime.Emulator;

public class SearchTest {
	@Before
	public void setUp() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		// the avatar address goes through the stand-in's proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These are JVM-wide properties, so every later HTTP connection in this JVM uses this
		// proxy.
		System.setProperty("http.proxyPort", "" + AgentFixture.server.getHttpPort());
	}

	@After
	public void tearDown() throws Exception {
		AgentFixture.logout();
	}

	static void choose(String row) throws Exception {
		ChatCanvas canvas = (ChatCanvas) Emulator.current();
		// Only an exact row counts here, unlike the prefix match used for contact rows.
		int target = Arrays.asList(AgentStartTest.rows(canvas).split("\n")).indexOf(row);
		while (canvas.selectedIndex != target)
			AgentFixture.press(canvas, canvas.selectedIndex < target ? Canvas.DOWN : Canvas.UP);
	}

	/** Menu, Найти контакт: the search form. */
	static Form searchForm() throws Exception {
		Emulator.command("Меню");
		choose("Найти контакт");
		return (Form) Emulator.command("Выбрать");
	}

	static void type(final Form form, final int item, final String text) throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				((TextField) form.get(item)).setString(text);
			}
		});
	}

	/** Presses OK on the form and waits for the next screen; its title and rows, or the alert text. */
	static String submit(final Form form) throws Exception {
		Emulator.command("OK");
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				// The results come from the server later, so any screen other than the form means
				// they arrived.
				return Boolean.valueOf(Emulator.current() != form);
			}
		});
		return shown();
	}

	static String shown() throws Exception {
		Displayable d = Emulator.current();
		// Any screen that is not a ChatCanvas is read as an alert.
		if (!(d instanceof ChatCanvas))
			return AgentFixture.alertText();
		StringBuffer title = new StringBuffer();
		// The title is the text of all title bar parts joined, such as "Поиск 1 из 3".
		for (int i = 0; i < ((ChatCanvas) d).titleBar.parts.size(); i++)
			title.append(((ItemPart) ((ChatCanvas) d).titleBar.parts.elementAt(i)).text);
		return title + "\n" + AgentStartTest.rows((ChatCanvas) d);
	}

	@Test
	public void searchByEmailShowsTheUserAndAddsHim() throws Exception {
		Form form = searchForm();
		type(form, 0, "dasha@list.ru");
		assertEquals("Поиск 1 из 1\nНик: Даша\nАдрес: dasha@list.ru\nИмя: Дарья\nФамилия: Кузнецова\n"
				+ "День рождения: 2000-08-15\nПол: Ж\nТелефоны: 79050001122\nПоложение: Новосибирск\n", submit(form));
		Emulator.command("Добавить");
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				// Adding stores the contact with the nick Даша as its name.
				return Boolean.valueOf(AgentFixture.server.contactLines("alice@mail.ru").contains("dasha@list.ru|Даша|0|0|1|"));
			}
		});
	}

	@Test
	public void searchByUserNameWithoutDomain() throws Exception {
		Form form = searchForm();
		type(form, 0, "dasha");
		assertTrue(submit(form).startsWith("Поиск 1 из 1\nНик: Даша\nАдрес: dasha@list.ru\n"));
	}

	@Test
	public void searchByFieldsPagesThroughTheMatchesAndShowsTheAvatar() throws Exception {
		final Form form = searchForm();
		Emulator.run(new Emulator.Task() {
			public void call() {
				((ChoiceGroup) form.get(4)).setSelectedIndex(2, true); // Пол: Женский
			}
		});
		assertTrue(submit(form).startsWith("Поиск 1 из 3\nНик: Алиса\n"));
		Emulator.command("Следующий");
		assertTrue(shown().startsWith("Поиск 2 из 3\nНик: Carol\n"));
		Emulator.command("Следующий");
		// Next on the last card stays on card 3 of 3, and three Previous presses from there stop
		// at card 1.
		Emulator.command("Следующий");
		assertTrue(shown().startsWith("Поиск 3 из 3\nНик: Даша\n"));
		Emulator.command("Предыдущий");
		Emulator.command("Предыдущий");
		Emulator.command("Предыдущий");
		assertTrue(shown().startsWith("Поиск 1 из 3\nНик: Алиса\n"));

		final Form avatar = (Form) Emulator.command("Аватар");
		final Item[] first = new Item[1];
		Callable loaded = new Callable() {
			public Object call() {
				// first[0] is null on the first wait, so any item counts; after Обновить a new
				// first item object must appear.
				return Boolean.valueOf(avatar.size() == 2 && avatar.get(0) != first[0]);
			}
		};
		AgentFixture.waitFor(loaded);
		// The second item's text is checked exactly.
		assertEquals("95", ((StringItem) avatar.get(1)).getText());
		first[0] = avatar.get(0);
		Emulator.command("Обновить");
		AgentFixture.waitFor(loaded);
		Emulator.command("Назад");
		assertTrue(shown().startsWith("Поиск 1 из 3\n"));
	}

	@Test
	public void noMatchAndServerErrorsShowTheirTexts() throws Exception {
		Form form = searchForm();
		type(form, 1, "nobody");
		assertEquals("Ничего не найдено.", submit(form));
		// OK dismisses the alert and returns to the form, which is then sent again with the
		// server's search status set to 2.
		Emulator.command("OK");
		AgentFixture.server.setSearchStatus(2);
		assertEquals("Ошибка базы данных", submit(form));
	}

	@Test
	public void profileOfAContactAndItsMissingAvatar() throws Exception {
		choose("Боб");
		Emulator.command("Контакт...");
		// Анкета of a contact runs the same search and shows its card.
		choose("Анкета");
		final Displayable actions = Emulator.command("Выбрать");
		AgentFixture.waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(Emulator.current() != actions);
			}
		});
		assertTrue(shown(), shown().startsWith("Поиск 1 из 1\nНик: Bob\nАдрес: bob@mail.ru\n"));
		final Form avatar = (Form) Emulator.command("Аватар");
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(avatar.size() == 1);
			}
		});
		// With no avatar, the form holds one item labelled with the error.
		assertEquals("Ошибка: ", avatar.get(0).getLabel());
	}
}
