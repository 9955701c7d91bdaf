package agent;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import multime.Emulator;
import multime.MultiME;

public class NoticesTest {
	@After
	public void tearDown() throws Exception {
		AgentFixture.logout();
	}

	@Test
	public void newMailReachesTheMailsScreen() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		System.out.println("ROWS1 " + AgentStartTest.rows(Navigator.contactList));
		AgentFixture.server.sendMail("alice@mail.ru", "carol@mail.ru", "Привет");
		AgentFixture.waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(MailAgent.pendingMessages.size() > 0);
			}
		});
		Thread.sleep(300);
		System.out.println("ROWS2 " + AgentStartTest.rows(Navigator.contactList));
		ChatCanvas mails = (ChatCanvas) Emulator.command("Письма");
		System.out.println("MAILS " + AgentStartTest.rows(mails));
		Emulator.command("Назад");
		System.out.println("CUR " + Emulator.current()+ " " + AgentStartTest.rows((ChatCanvas)Emulator.current()));
	}

	@Test
	public void lockAndUnlock() throws Exception {
		AgentFixture.login("alice@mail.ru", "alice123");
		Emulator.command("Меню");
		System.out.println("MENU " + AgentStartTest.rows(Navigator.mainMenu) + " sel " + Navigator.mainMenu.getSelectedId());
		Emulator.command("Выбрать");
		System.out.println("CUR " + Emulator.current() + " locked " + StatusCanvas.isLocked());
		AgentFixture.RawClient bob = new AgentFixture.RawClient("bob@mail.ru", "bob123", 1);
		bob.message("alice@mail.ru", "раз", 0);
		bob.message("alice@mail.ru", "два", 0);
		AgentFixture.server.sendMail("alice@mail.ru", "carol@mail.ru", "Тема");
		Thread.sleep(1000);
		Field f = StatusCanvas.class.getDeclaredField("messageCount"); f.setAccessible(true);
		Field g = StatusCanvas.class.getDeclaredField("extraCount"); g.setAccessible(true);
		System.out.println("COUNTS " + f.get(null) + " " + g.get(null));
		Emulator.press(Canvas.KEY_NUM1);
		System.out.println("after 1: " + Emulator.current() + " locked " + StatusCanvas.isLocked());
		MIDletBridge.getMIDletAccess(Emulator.launcher()).getDisplayAccess().keyPressed('#');
		Thread.sleep(1300);
		System.out.println("after #: " + Emulator.current() + " locked " + StatusCanvas.isLocked());
		MIDletBridge.getMIDletAccess(Emulator.launcher()).getDisplayAccess().keyReleased('#');
		bob.close();
	}
}
