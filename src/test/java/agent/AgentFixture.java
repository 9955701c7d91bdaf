/*
 * Test helper for the mail agent: the MRIM server stand-in on loopback, the agent started through
 * the launcher in this JVM (multime.Emulator), logins through the agent's own code, and a raw MRIM
 * client to play the other user.
 */
package agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import mrimserver.MrimServer;
import multime.Emulator;

public final class AgentFixture {
	public static MrimServer server;

	private AgentFixture() {
	}

	/** Starts the server (once) and the agent through the launcher; the agent's screen is current. */
	public static synchronized void startAgent() throws Exception {
		if (server == null) {
			server = new MrimServer(new File("stubs/mrimserver/users.txt"));
			server.setPingPeriod(2);
			server.start(0, 0);
		}
		if (JAgent.instance == null) {
			Emulator.start(0);
		}
	}

	/** Points the agent at the server and connects as this user through its own code. */
	public static void connect(final String login, final String password) throws Exception {
		startAgent();
		Emulator.run(new Emulator.Task() {
			public void call() {
				app.config.Settings.setString(22, "127.0.0.1");
				app.config.Settings.setString(21, "" + server.getMrimPort());
				ConfigLoader.loadCredentials(login + "|" + password);
				Roster.reload();
				MailAgent.connect();
			}
		});
	}

	/** Logs the agent in as this user, and waits for the contact list. */
	public static void login(String login, String password) throws Exception {
		connect(login, password);
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(MailAgent.isOnline() && Emulator.current() == Navigator.contactList
						&& readerIdle());
			}
		});
	}

	/**
	 * The agent's reader has handled every packet that came (it sleeps until more arrive), so no
	 * login packet shows the contact list again over the next screen.
	 */
	private static boolean readerIdle() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(Connection.class.getName()) && frame.getMethodName().equals("run")
						&& !stack[0].getClassName().equals(Thread.class.getName())) {
					return false;
				}
			}
		}
		return true;
	}

	public static void logout() throws Exception {
		Emulator.run(new Emulator.Task() {
			public void call() {
				MailAgent.disconnect();
				Navigator.showMainMenu();
			}
		});
	}

	/** Waits up to 5 s for the condition. */
	public static void waitFor(Callable condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (((Boolean) condition.call()).booleanValue()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out; screen " + Emulator.current());
	}

	/** The text of the alert on screen, or null. */
	public static String alertText() throws Exception {
		Displayable d = Emulator.current();
		return d instanceof Alert ? ((Alert) d).getString() : null;
	}

	/** Waits for an alert and returns its text. */
	public static String awaitAlert() throws Exception {
		waitFor(new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(alertText() != null);
			}
		});
		return alertText();
	}

	public static byte[] ul(int v) {
		byte[] b = new byte[4];
		ConfigLoader.writeInt(b, 0, v);
		return b;
	}

	public static byte[] lps(String s) {
		byte[] b = new byte[4 + s.length()];
		ConfigLoader.writeCp1251String(b, 0, s);
		return b;
	}

	public static byte[] cat(byte[][] parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i], 0, parts[i].length);
		}
		return out.toByteArray();
	}

	/**
	 * Presses the key of a game action on the list, on the event thread and never while the
	 * contact list is rebuilt (the agent rebuilds it from its own threads, on pings too).
	 */
	static void press(final ChatCanvas canvas, int action) throws Exception {
		final int key = canvas.getKeyCode(action);
		Emulator.run(new Emulator.Task() {
			public void call() {
				synchronized (Navigator.class) {
					canvas.keyPressed(key);
					canvas.keyReleased(key);
				}
			}
		});
	}

	/** Another user, speaking MRIM to the server by hand. */
	public static class RawClient {
		private final Socket socket;
		private final OutputStream out;
		private int seq = 1;
		public final BlockingQueue packets = new LinkedBlockingQueue();

		public RawClient(String login, String password, int status) throws Exception {
			Socket first = new Socket("127.0.0.1", server.getMrimPort());
			StringBuffer line = new StringBuffer();
			for (int c; (c = first.getInputStream().read()) > ' ';) {
				line.append((char) c);
			}
			first.close();
			String address = line.toString();
			int colon = address.indexOf(':');
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
			out = socket.getOutputStream();
			Thread reader = new Thread() {
				public void run() {
					try {
						DataInputStream in = new DataInputStream(socket.getInputStream());
						while (true) {
							byte[] header = new byte[44];
							in.readFully(header);
							Packet p = new Packet(ConfigLoader.readInt(header, 12));
							p.seq = ConfigLoader.readInt(header, 8);
							p.payload = new byte[ConfigLoader.readInt(header, 16)];
							in.readFully(p.payload);
							packets.add(p);
						}
					} catch (IOException e) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			send(0x1001, new byte[0]);
			send(0x1038, cat(new byte[][] { lps(login), lps(password), ul(status), lps("raw") }));
			expect(0x1004);
		}

		public int send(int type, byte[] payload) throws IOException {
			byte[] data = new byte[44 + payload.length];
			ConfigLoader.writeInt(data, 0, 0xDEADBEEF);
			ConfigLoader.writeInt(data, 4, 0x00010009);
			ConfigLoader.writeInt(data, 8, seq);
			ConfigLoader.writeInt(data, 12, type);
			ConfigLoader.writeInt(data, 16, payload.length);
			System.arraycopy(payload, 0, data, 44, payload.length);
			out.write(data);
			out.flush();
			return seq++;
		}

		/** Sends a message to the address, as MESSAGE with these flags. */
		public void message(String to, String text, int flags) throws IOException {
			send(0x1008, cat(new byte[][] { ul(flags), lps(to), lps(text), lps("") }));
		}

		/** The next packet of this type, skipping others; fails after 5 s. */
		public Packet expect(int type) throws Exception {
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				Packet p = (Packet) packets.poll(100, TimeUnit.MILLISECONDS);
				if (p != null && p.packetType == type) {
					return p;
				}
			}
			throw new AssertionError("no packet 0x" + Integer.toHexString(type));
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
