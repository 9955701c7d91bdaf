package agent;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.*;
import org.junit.Test;
import app.config.Settings;
import multime.Emulator;

public class ChatScratchTest {
	static void p(Object o) { System.out.println("### " + o); }
	static String text(Packet m) {
		int len = ConfigLoader.readInt(m.payload, 8);
		return Integer.toHexString(ConfigLoader.readInt(m.payload, 4)) + " " + ConfigLoader.readCp1251String(m.payload, 16 + len, ConfigLoader.readInt(m.payload, 12 + len));
	}

	@Test
	public void explore() throws Exception {
		AgentFixture.startAgent();
		final AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		bob.message("alice@mail.ru", "Ты где? :-D", 0);
		bob.message("carol@mail.ru", "x", 0);
		bob.message("nobody@mail.ru", "x", 0);
		p("status " + Integer.toHexString(ConfigLoader.readInt(bob.expect(0x1012).payload, 0)));

		Emulator.run(new Emulator.Task() { public void call() { Settings.setBoolean(41, true); Settings.setBoolean(43, true);
			Settings.setBoolean(100, true); Settings.setString(101, "Нет меня с %time% (%date%)"); ChatCanvas.setSmiliesEnabled(true); } });
		AgentFixture.login("alice@mail.ru", "alice123");
		Thread.sleep(300);
		p(AgentStartTest.rows(Navigator.contactList));
		Message b = MessageStore.findContact("bob@mail.ru");
		p("icon " + Navigator.getContactIcon(b) + " count " + b.count + " pending " + b.pending);
		bob.message("alice@mail.ru", "", 0x400);
		Thread.sleep(300);
		p("icon " + Navigator.getContactIcon(b));
		Emulator.run(new Emulator.Task() { public void call() { Navigator.contactList.selectItem(1); } });
		Displayable d = Emulator.command("Выбрать");
		p(d + " " + AgentStartTest.rows((ChatCanvas) d));
		d = Emulator.command("Ответ");
		long t0 = System.currentTimeMillis();
		Thread.sleep(6000);
		p(text(bob.expect(0x1009)) + " after " + (System.currentTimeMillis() - t0));
		Emulator.command("Назад");
		// away
		Emulator.run(new Emulator.Task() { public void call() { ChatActions.setStatus(2); } });
		bob.message("alice@mail.ru", "Алло", 0);
		p(text(bob.expect(0x1009)));
		Thread.sleep(300);
		p(AgentStartTest.rows(Navigator.messageScreen));
		p(Emulator.current());
		d = Emulator.command("Очистить...");
		p(d);
		bob.close();
	}
}
