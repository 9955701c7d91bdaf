package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import multime.Emulator;

public class ContactsTest {
	@After
	public void tearDown() throws Exception {
		AgentFixture.logout();
	}

	/** Moves the selection of the current list to the first row starting with text. */
	static void choose(String text) throws Exception {
		ChatCanvas canvas = (ChatCanvas) Emulator.current();
		String[] rows = AgentStartTest.rows(canvas).split("\n");
		int target = 0;
		while (!rows[target].startsWith(text))
			target++;
		while (canvas.selectedIndex != target)
			Emulator.press(canvas.getKeyCode(canvas.selectedIndex < target ? Canvas.DOWN : Canvas.UP));
	}

	/** Types the value into the input form on screen and presses Ok. */
	static void type(final String value) throws Exception {
		final Form form = (Form) Emulator.current();
		if (value != null)
			Emulator.run(new Emulator.Task() {
				public void call() {
					((TextField) form.get(0)).setString(value);
				}
			});
		Emulator.command("Ok");
	}

	static void until(final Callable<Boolean> c) throws Exception {
		AgentFixture.waitFor(c);
	}

	static boolean serverHas(String login, String line) {
		return AgentFixture.server.contactLines(login).contains(line);
	}

	@Test
	public void contactIsAddedRenamedMovedAndDeleted() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		choose("Друзья");
		Emulator.command("Группа...");
		choose("Добавить контакт");
		Emulator.command("OK");
		type("carol@mail.ru");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return MessageStore.findContact("carol@mail.ru") != null;
			}
		});
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
		final Message carol = MessageStore.findContact("carol@mail.ru");
		choose("carol@mail.ru");
		Emulator.command("Контакт...");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose("Переименовать");
		Emulator.command("Выбрать");
		type("Карина");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Thread.sleep(300);
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
		choose("Карина");
		Emulator.command("Контакт...");
		choose("Переместить");
		Emulator.command("Выбрать");
		choose("Работа");
		Emulator.command("OK");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Thread.sleep(300);
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
		choose("Карина");
		Emulator.command("Контакт...");
		choose("Удалить");
		Emulator.command("Выбрать");
		System.out.println(((Form) Emulator.current()).getTitle());
		type(null);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Thread.sleep(300);
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
	}

	@Test
	public void groups() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		choose("Работа");
		Emulator.command("Группа...");
		choose("Добавить");
		choose("Добавить\n".trim());
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose("Добавить контакт");
		Emulator.press(((Canvas) Emulator.current()).getKeyCode(Canvas.DOWN));
		Emulator.press(((Canvas) Emulator.current()).getKeyCode(Canvas.DOWN));
		Emulator.command("OK");
		type("Семья");
		Thread.sleep(300);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		System.out.println(AgentFixture.server.groupNames("alice@mail.ru"));
		choose("Семья");
		Emulator.command("Группа...");
		choose("Переименовать");
		Emulator.command("OK");
		type("Родные");
		Thread.sleep(300);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		System.out.println(AgentFixture.server.groupNames("alice@mail.ru"));
		choose("Родные");
		Emulator.command("Группа...");
		choose("Добавить телефонный");
		Emulator.command("OK");
		type("Папа");
		type("79990001122");
		Thread.sleep(300);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
		choose("Родные");
		Emulator.command("Группа...");
		choose("Удалить");
		Emulator.command("OK");
		System.out.println(((Form) Emulator.current()).getTitle());
		type(null);
		Thread.sleep(300);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		System.out.println(AgentFixture.server.groupNames("alice@mail.ru"));
		choose("Друзья");
		Emulator.command("Выбрать");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose("Друзья");
		Emulator.command("Выбрать");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		// error
		choose("Друзья");
		Emulator.command("Группа...");
		choose("Добавить контакт");
		Emulator.command("OK");
		type("nobody@mail.ru");
		Thread.sleep(300);
		System.out.println(AgentFixture.alertText());
	}

	@Test
	public void auth() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		byte[] req = AgentFixture.cat(new byte[][] { AgentFixture.ul(2), AgentFixture.lps("Bob"), AgentFixture.lps("Добавь меня") });
		bob.message("alice@mail.ru", PasswordCodec.encode(req), 8);
		Thread.sleep(300);
		Message b = MessageStore.findContact("bob@mail.ru");
		System.out.println(Integer.toHexString(b.flags) + " " + b.title);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose(b.title);
		Emulator.command("Контакт...");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose("Авторизовать");
		Emulator.command("Выбрать");
		Packet p = bob.expect(0x1021);
		System.out.println("ACK " + ConfigLoader.readCp1251String(p.payload, 4, ConfigLoader.readInt(p.payload, 0)));
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Emulator.command("Назад");
		AgentFixture.RawClient dasha = new AgentFixture.RawClient("dasha@list.ru", "dasha123", 1);
		dasha.message("alice@mail.ru", "Привет", 0);
		Thread.sleep(300);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose("dasha");
		Emulator.command("Контакт...");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		choose("Добавить");
		Emulator.command("Выбрать");
		p = dasha.expect(0x1009);
		System.out.println("dasha got flags " + ConfigLoader.readInt(p.payload, 4));
		final Message d = MessageStore.findContact("dasha@list.ru");
		System.out.println("d " + d.ownership + " " + d.flags + " " + d.id);
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		dasha.send(0x1020, AgentFixture.lps("alice@mail.ru"));
		Thread.sleep(300);
		System.out.println("d " + d.ownership + " " + d.flags + " " + d.timestamp);
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
		bob.close();
		dasha.close();
	}

	@Test
	public void flags() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		choose("Боб");
		Emulator.command("Контакт...");
		choose("Игнорировать");
		Emulator.command("Выбрать");
		choose("Я всегда невидим");
		Emulator.command("Выбрать");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Thread.sleep(300);
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
		AgentFixture.logout();
		AgentFixture.login("alice@mail.ru", "alice123");
		System.out.println("type " + MessageStore.findContact("bob@mail.ru").type);
		Emulator.command("Списки...");
		choose("Игнорировать");
		Emulator.command("Выбрать");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Emulator.command("Удалить");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Emulator.command("Назад");
		choose("Я всегда невидим");
		Emulator.command("Выбрать");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Emulator.command("Удалить");
		System.out.println(AgentStartTest.rows((ChatCanvas) Emulator.current()));
		Thread.sleep(300);
		System.out.println(AgentFixture.server.contactLines("alice@mail.ru"));
	}
}
