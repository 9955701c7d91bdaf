/*
 * Stand-in for the MRIM server (mrim.mail.ru:2042) and for the avatar host avt.foto.mail.ru: a small
 * working MRIM server on 127.0.0.1 for the mail agent. Users, contact lists and waiting mail come
 * from users.txt beside it (its format is described at its top), avatars from avatars/<user>.png.
 * Changes the clients make are kept in memory for the run. It prints one line per packet it
 * handles.
 *
 * Ports: the MRIM port answers every connection with one line "127.0.0.1:<session port>" and
 * closes; the session port (ephemeral) speaks the binary protocol. The HTTP port is a proxy that
 * answers GET http://avt.foto.mail.ru/mail/<user>/_mrimavatar (or the plain path).
 *
 * Start: java -cp target/classes mrimserver.MrimServer [mrimPort=2042] [httpPort=8080] [dataFile]
 * Standard input: "mail <login> <from> <subject...>" sends a new-mail notice; "search-status <n>"
 * makes the next search answer with status n (0 none, 2 database error, 3 too many); "quit" stops.
 */
package mrimserver;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;

public class MrimServer {
	static final Charset CP1251 = Charset.forName("windows-1251"), LATIN1 = Charset.forName("ISO-8859-1"),
			UTF8 = Charset.forName("UTF-8");
	static final int HELLO = 0x1001, HELLO_ACK = 0x1002, LOGIN_ACK = 0x1004, LOGIN_REJ = 0x1005, PING = 0x1006,
			MESSAGE = 0x1008, MESSAGE_ACK = 0x1009, USER_STATUS = 0x100F, MESSAGE_RECV = 0x1011,
			MESSAGE_STATUS = 0x1012, LOGOUT = 0x1013, USER_INFO = 0x1015, ADD_CONTACT = 0x1019,
			ADD_CONTACT_ACK = 0x101A, MODIFY_CONTACT = 0x101B, MODIFY_CONTACT_ACK = 0x101C,
			OFFLINE_MESSAGE = 0x101D, DELETE_OFFLINE = 0x101E, AUTHORIZE = 0x1020, AUTHORIZE_ACK = 0x1021,
			CHANGE_STATUS = 0x1022, ANKETA_INFO = 0x1028, WP_REQUEST = 0x1029, MAILBOX_STATUS = 0x1033,
			CONTACT_LIST2 = 0x1037, LOGIN2 = 0x1038, SMS = 0x1039, SMS_ACK = 0x1040, NEW_MAIL = 0x1048;
	static final int INVISIBLE = 0x80000001, FIRST_CONTACT_ID = 20, MAX_GROUPS = 20, MAX_ROWS = 50;
	static final String[] FIELDS = { "Username", "Domain", "Nickname", "FirstName", "LastName", "Sex",
			"Birthday", "Phone", "Location" };

	static class Group {
		String name;
		boolean removed;
		Group(String name) { this.name = name; }
	}

	static class Contact {
		int flags, group, serverFlags;
		String email, nick, phones;
		boolean removed;
		Contact(int flags, int group, String email, String nick, int serverFlags, String phones) {
			this.flags = flags; this.group = group; this.email = email; this.nick = nick;
			this.serverFlags = serverFlags; this.phones = phones;
		}
	}

	static class Offline {
		final long uidl; final String from, text; final int flags; final Date date = new Date();
		Offline(long uidl, String from, int flags, String text) {
			this.uidl = uidl; this.from = from; this.flags = flags; this.text = text;
		}
	}

	static class User {
		final String login, password, nick, first, last, sex, birthday, phone, location;
		int status, unread;
		final List<Group> groups = new ArrayList<>();
		final List<Contact> contacts = new ArrayList<>();
		final List<Offline> offline = new ArrayList<>();
		User(String[] f) {
			login = f[1]; password = f[2]; nick = f[3]; first = f[4]; last = f[5]; sex = f[6];
			birthday = f[7]; phone = f[8]; location = f[9];
		}
		Contact find(String email) {
			for (Contact c : contacts)
				if (!c.removed && c.email.equalsIgnoreCase(email)) return c;
			return null;
		}
	}

	static class Receipt {
		final Session sender; final int seq;
		Receipt(Session sender, int seq) { this.sender = sender; this.seq = seq; }
	}

	/** Little-endian packet body writer: UL and LPS (CP1251). */
	static class Out extends ByteArrayOutputStream {
		Out ul(int v) { for (int i = 0; i < 32; i += 8) write(v >>> i); return this; }
		Out lps(String s) { byte[] b = s.getBytes(CP1251); ul(b.length); write(b, 0, b.length); return this; }
	}

	/** Little-endian packet body reader. */
	static class In {
		final byte[] d; int p;
		In(byte[] d) { this.d = d; }
		int ul() { int v = d[p] & 255 | (d[p + 1] & 255) << 8 | (d[p + 2] & 255) << 16 | (d[p + 3] & 255) << 24; p += 4; return v; }
		String lps() { int n = ul(); String s = new String(d, p, n, CP1251); p += n; return s; }
		boolean more() { return p + 4 <= d.length; }
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Session> online = new HashMap<>();
	private final Set<Session> sessions = new HashSet<>();
	private final Map<Integer, Receipt> receipts = new HashMap<>();
	/** Each accepted SMS as "number text". */
	public final List<String> smsLog = Collections.synchronizedList(new ArrayList<String>());
	/** Every line the server printed. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final File avatarDir;
	private ServerSocket redirectSocket, sessionSocket, httpSocket;
	private int pingPeriod = 30, messageIds, searchStatus = -1;
	private long uidls;

	/** Reads the users from a data file; avatars are looked up in avatars/ beside it. */
	public MrimServer(File data) throws IOException {
		avatarDir = new File(data.getAbsoluteFile().getParentFile(), "avatars");
		try (InputStream in = new FileInputStream(data)) { load(in); }
	}

	/** Reads the users from a stream; avatars come from the classpath (mrimserver/avatars/). */
	public MrimServer(InputStream data) throws IOException {
		avatarDir = null;
		load(data);
	}

	private void load(InputStream data) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(data, UTF8));
		User u = null;
		int n = 0;
		for (String line; (line = r.readLine()) != null;) {
			n++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			try {
				if (f[0].equals("user")) {
					u = new User(f);
					users.put(key(u.login), u);
				} else if (f[0].equals("group")) {
					u.groups.add(new Group(f[1]));
				} else if (f[0].equals("contact")) {
					u.contacts.add(new Contact(Integer.decode(f[1]), Integer.decode(f[2]), f[3], f[4],
							Integer.decode(f[5]), f[6]));
				} else if (f[0].equals("unread")) {
					u.unread = Integer.parseInt(f[1]);
				} else throw new IllegalArgumentException(f[0]);
			} catch (RuntimeException e) {
				throw new IOException("data line " + n + ": " + line, e);
			}
		}
	}

	static String key(String login) { return login.toLowerCase(Locale.ROOT); }

	public void setPingPeriod(int seconds) { pingPeriod = seconds; }
	public synchronized void setSearchStatus(int status) { searchStatus = status; }
	public int getMrimPort() { return redirectSocket.getLocalPort(); }
	public int getSessionPort() { return sessionSocket.getLocalPort(); }
	public int getHttpPort() { return httpSocket.getLocalPort(); }

	/** Binds the three ports on 127.0.0.1 (0 = any free port) and starts serving. */
	public void start(int mrimPort, int httpPort) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		redirectSocket = new ServerSocket(mrimPort, 50, lo);
		sessionSocket = new ServerSocket(0, 50, lo);
		httpSocket = new ServerSocket(httpPort, 50, lo);
		serve(redirectSocket, s -> {
			s.getOutputStream().write(("127.0.0.1:" + getSessionPort() + "\n").getBytes(LATIN1));
			s.shutdownOutput();
			s.close();
			log("redirect -> 127.0.0.1:" + getSessionPort());
		});
		serve(sessionSocket, s -> new Thread(new Session(s), "mrim-session").start());
		serve(httpSocket, s -> new Thread(() -> http(s), "mrim-http").start());
	}

	public void stop() {
		for (ServerSocket ss : new ServerSocket[] { redirectSocket, sessionSocket, httpSocket })
			try { if (ss != null) ss.close(); } catch (IOException e) { }
		List<Session> all;
		synchronized (this) { all = new ArrayList<>(sessions); }
		for (Session s : all) s.close();
	}

	interface Acceptor { void accept(Socket s) throws IOException; }

	private void serve(ServerSocket ss, Acceptor a) {
		new Thread(() -> {
			while (!ss.isClosed()) {
				try { a.accept(ss.accept()); } catch (IOException e) { }
			}
		}, "mrim-accept-" + ss.getLocalPort()).start();
	}

	void log(String line) {
		log.add(line);
		System.out.println("[mrim] " + line);
	}

	/** Sends a new-mail notice to the user (if online) and counts the mail as unread. */
	public synchronized boolean sendMail(String login, String from, String subject) {
		User u = users.get(key(login));
		if (u == null) {
			log("mail for unknown user " + login);
			return false;
		}
		u.unread++;
		Session s = online.get(key(login));
		if (s != null)
			s.send(NEW_MAIL, 0, new Out().ul(u.unread).lps(from).lps(subject)
					.ul((int) (System.currentTimeMillis() / 1000)).ul((int) ++uidls));
		log("NEW_MAIL to " + login + " from " + from + " \"" + subject + "\" (unread " + u.unread
				+ (s == null ? ", user offline" : "") + ")");
		return true;
	}

	/** The user's contacts as "email|nick|group|flags|serverFlags|phones" (removed ones left out). */
	public synchronized List<String> contactLines(String login) {
		List<String> lines = new ArrayList<>();
		for (Contact c : users.get(key(login)).contacts)
			if (!c.removed)
				lines.add(c.email + "|" + c.nick + "|" + c.group + "|" + c.flags + "|" + c.serverFlags + "|" + c.phones);
		return lines;
	}

	/** The names of the user's groups (removed ones left out). */
	public synchronized List<String> groupNames(String login) {
		List<String> names = new ArrayList<>();
		for (Group g : users.get(key(login)).groups)
			if (!g.removed) names.add(g.name);
		return names;
	}

	public synchronized boolean isOnline(String login) { return online.containsKey(key(login)); }

	class Session implements Runnable {
		final Socket socket;
		final OutputStream out;
		User user;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new BufferedOutputStream(socket.getOutputStream());
		}

		void send(int type, int seq, Out body) {
			byte[] b = body.toByteArray();
			Out h = new Out().ul(0xDEADBEEF).ul(0x10009).ul(seq).ul(type).ul(b.length);
			h.write(new byte[24], 0, 24);
			synchronized (out) {
				try {
					out.write(h.toByteArray());
					out.write(b);
					out.flush();
				} catch (IOException e) { }
			}
		}

		void close() {
			try { socket.close(); } catch (IOException e) { }
		}

		public void run() {
			synchronized (MrimServer.this) { sessions.add(this); }
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] h = new byte[44];
				while (true) {
					in.readFully(h);
					In head = new In(h);
					if (head.ul() != 0xDEADBEEF) {
						log("bad magic, closing");
						break;
					}
					head.ul();
					int seq = head.ul(), type = head.ul();
					byte[] data = new byte[head.ul()];
					in.readFully(data);
					synchronized (MrimServer.this) {
						try {
							handle(this, seq, type, new In(data));
						} catch (RuntimeException e) {
							log(name() + ": bad packet 0x" + Integer.toHexString(type) + " (" + e + ")");
						}
					}
				}
			} catch (IOException e) {
			} finally {
				close();
				synchronized (MrimServer.this) { ended(this); }
			}
		}

		String name() { return user == null ? "(not logged in)" : user.login; }
	}

	private void ended(Session s) {
		sessions.remove(s);
		if (s.user == null || online.get(key(s.user.login)) != s) return;
		online.remove(key(s.user.login));
		s.user.status = 0;
		log(s.user.login + " disconnected");
		broadcastStatus(s.user);
	}

	/** The status that viewer sees for user t. */
	private int shownStatus(User t, User viewer) {
		if (!online.containsKey(key(t.login))) return 0;
		Contact c = t.find(viewer.login);
		int f = c == null ? 0 : c.flags;
		if ((f & 4) != 0 || t.status == INVISIBLE && (f & 8) == 0) return 0;
		return t.status;
	}

	private void sendStatus(User t, User viewer) {
		Session vs = online.get(key(viewer.login));
		if (vs != null && viewer != t && viewer.find(t.login) != null)
			vs.send(USER_STATUS, 0, new Out().ul(shownStatus(t, viewer)).lps(t.login));
	}

	private void broadcastStatus(User t) {
		for (Session s : online.values())
			sendStatus(t, s.user);
	}

	static String statusName(int st) {
		return st == 0 ? "offline" : st == 1 ? "online" : st == 2 ? "away" : st == INVISIBLE ? "invisible"
				: "0x" + Integer.toHexString(st);
	}

	private void handle(Session s, int seq, int type, In in) {
		User u = s.user;
		if (u != null && online.get(key(u.login)) != s) return; // a session replaced by a second login
		if (u == null && type != HELLO && type != LOGIN2) {
			log("packet 0x" + Integer.toHexString(type) + " before login ignored");
			return;
		}
		switch (type) {
		case HELLO:
			s.send(HELLO_ACK, seq, new Out().ul(pingPeriod));
			log("HELLO -> HELLO_ACK (ping " + pingPeriod + " s)");
			break;
		case LOGIN2:
			login(s, seq, in.lps(), in.lps(), in.ul());
			break;
		case PING:
			log(u.login + ": PING");
			break;
		case MESSAGE:
			message(s, seq, in.ul(), in.lps(), in.lps(), in.more() ? in.lps() : "");
			break;
		case MESSAGE_RECV: {
			String from = in.lps();
			int id = in.ul();
			Receipt r = receipts.remove(id);
			if (r != null) r.sender.send(MESSAGE_STATUS, r.seq, new Out().ul(0));
			log(u.login + ": MESSAGE_RECV #" + id + " from " + from + (r != null ? " -> MESSAGE_STATUS 0 to " + r.sender.name() : ""));
			break;
		}
		case DELETE_OFFLINE: {
			long uidl = in.ul() & 0xFFFFFFFFL | (long) in.ul() << 32;
			boolean found = u.offline.removeIf(o -> o.uidl == uidl);
			log(u.login + ": DELETE_OFFLINE_MESSAGE " + uidl + (found ? "" : " (none)"));
			break;
		}
		case CHANGE_STATUS:
			u.status = in.ul();
			log(u.login + ": CHANGE_STATUS " + statusName(u.status));
			broadcastStatus(u);
			break;
		case ADD_CONTACT:
			addContact(s, seq, in.ul(), in.ul(), in.lps(), in.lps(), in.more() ? in.lps() : "");
			break;
		case MODIFY_CONTACT:
			modifyContact(s, seq, in.ul(), in.ul(), in.ul(), in.lps(), in.lps(), in.more() ? in.lps() : null);
			break;
		case AUTHORIZE: {
			String email = in.lps();
			User a = users.get(key(email));
			Contact c = a == null ? null : a.find(u.login);
			if (c != null) c.serverFlags &= ~1;
			Session as = a == null ? null : online.get(key(a.login));
			if (as != null) {
				as.send(AUTHORIZE_ACK, 0, new Out().lps(u.login));
				sendStatus(u, a);
			}
			log(u.login + ": AUTHORIZE " + email + (as != null ? " -> AUTHORIZE_ACK" : " (offline)"));
			break;
		}
		case WP_REQUEST:
			search(s, seq, in);
			break;
		case SMS: {
			in.ul();
			String number = in.lps(), text = in.lps();
			// Unlike the real service, which sends the text on to the phone as an SMS, this stub
			// sends nothing anywhere: it only appends the number and text to smsLog and always
			// answers SMS_ACK with 1.
			smsLog.add(number + " " + text);
			s.send(SMS_ACK, seq, new Out().ul(1));
			log("SMS " + number + ": " + text + "  (from " + u.login + ", SMS_ACK 1)");
			break;
		}
		default:
			log(u.login + ": unhandled packet 0x" + Integer.toHexString(type));
		}
	}

	private void login(Session s, int seq, String login, String password, int status) {
		User u = users.get(key(login));
		if (u == null || !u.password.equals(password)) {
			s.send(LOGIN_REJ, seq, new Out().lps("Invalid login"));
			log("LOGIN2 " + login + " -> LOGIN_REJ");
			return;
		}
		Session old = online.put(key(login), s);
		s.user = u;
		u.status = status == 0 ? 1 : status;
		if (old != null) {
			old.send(LOGOUT, 0, new Out().ul(0x10));
			try { old.socket.shutdownOutput(); } catch (IOException e) { }
			log(login + ": second login -> LOGOUT 0x10 to the first session");
		}
		s.send(LOGIN_ACK, seq, new Out());
		s.send(USER_INFO, 0, new Out().lps("MESSAGES.TOTAL").lps(String.valueOf(u.unread))
				.lps("MESSAGES.UNREAD").lps(String.valueOf(u.unread)).lps("MRIM.NICKNAME").lps(u.nick));
		s.send(CONTACT_LIST2, 0, contactList(u));
		s.send(MAILBOX_STATUS, 0, new Out().ul(u.unread));
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		for (Offline o : u.offline)
			s.send(OFFLINE_MESSAGE, 0, new Out().ul((int) o.uidl).ul((int) (o.uidl >>> 32)).lps("From: " + o.from
					+ "\r\nDate: " + rfc822.format(o.date) + "\r\nX-MRIM-Flags: " + String.format("%08x", o.flags)
					+ "\r\n\r\n" + o.text));
		log("LOGIN2 " + login + " (" + statusName(u.status) + ") -> LOGIN_ACK, USER_INFO, CONTACT_LIST2 ("
				+ u.groups.size() + " groups, " + u.contacts.size() + " contacts), MAILBOX_STATUS " + u.unread
				+ ", " + u.offline.size() + " offline messages");
		broadcastStatus(u);
	}

	/** Drops what was removed in earlier sessions (so ids are positions again), then lays out the list. */
	private Out contactList(User u) {
		int[] newIndex = new int[u.groups.size()];
		for (int i = 0, n = 0; i < newIndex.length; i++)
			newIndex[i] = u.groups.get(i).removed ? -1 : n++;
		u.groups.removeIf(g -> g.removed);
		u.contacts.removeIf(c -> c.removed);
		for (Contact c : u.contacts)
			if (c.group >= 0 && c.group < newIndex.length) c.group = newIndex[c.group];
		Out o = new Out().ul(0).ul(u.groups.size()).lps("us").lps("uussuus");
		for (Group g : u.groups)
			o.ul(0).lps(g.name);
		for (Contact c : u.contacts) {
			User cu = users.get(key(c.email));
			o.ul(c.flags).ul(c.group).lps(c.email).lps(c.nick).ul(c.serverFlags)
					.ul(cu == null ? 0 : shownStatus(cu, u)).lps(c.phones);
		}
		return o;
	}

	private void message(Session s, int seq, int flags, String to, String text, String rtf) {
		User u = s.user, r = users.get(key(to));
		String what = (flags & 0x400) != 0 ? "typing" : (flags & 8) != 0 ? "auth request" : "message";
		boolean receipt = (flags & 0x404) == 0;
		String outcome;
		if (r == null) {
			s.send(MESSAGE_STATUS, seq, new Out().ul(0x8001));
			log(u.login + " -> " + to + " " + what + ": no such user -> MESSAGE_STATUS 0x8001");
			return;
		}
		Contact c = r.find(u.login);
		Session rs = online.get(key(r.login));
		if (c != null && (c.flags & 0x10) != 0) {
			outcome = "dropped (ignored by receiver)";
		} else if (rs != null) {
			int id = ++messageIds;
			if (receipt) receipts.put(id, new Receipt(s, seq));
			rs.send(MESSAGE_ACK, 0, new Out().ul(id).ul(flags).lps(u.login).lps(text).lps(rtf));
			outcome = "MESSAGE_ACK #" + id + " to receiver";
			receipt = false;
		} else if ((flags & 0x400) != 0) {
			outcome = "dropped (receiver offline)";
		} else {
			r.offline.add(new Offline(++uidls, u.login, flags, text));
			outcome = "stored offline";
		}
		if (receipt) s.send(MESSAGE_STATUS, seq, new Out().ul(0));
		log(u.login + " -> " + r.login + " " + what + " (flags 0x" + Integer.toHexString(flags) + ") \""
				+ text + "\": " + outcome + (receipt ? ", MESSAGE_STATUS 0" : ""));
	}

	private void addContact(Session s, int seq, int flags, int group, String email, String name, String phones) {
		User u = s.user;
		int result = 0, id = 0;
		boolean phone = email.equals("phone") || email.isEmpty();
		if ((flags & 2) != 0) {
			if (u.groups.size() >= MAX_GROUPS) result = 6;
			else {
				u.groups.add(new Group(name));
				id = u.groups.size() - 1;
			}
		} else if (!phone && u.find(email) != null) {
			result = 5; // already in the list
		} else if (!phone && !users.containsKey(key(email))) {
			result = 3; // no such user
		} else {
			u.contacts.add(new Contact(flags, group, phone ? "phone" : email, name, phone ? 0 : 1, phones));
			id = FIRST_CONTACT_ID + u.contacts.size() - 1;
		}
		s.send(ADD_CONTACT_ACK, seq, new Out().ul(result).ul(id));
		log(u.login + ": ADD_CONTACT " + ((flags & 2) != 0 ? "group \"" + name + "\"" : email + " \"" + name
				+ "\" to group " + group) + " -> result " + result + ", id " + id);
	}

	private void modifyContact(Session s, int seq, int id, int flags, int group, String email, String name, String phones) {
		User u = s.user;
		int result = 0;
		String what;
		if ((flags & 2) != 0) {
			Group g = id >= 0 && id < u.groups.size() && !u.groups.get(id).removed ? u.groups.get(id) : null;
			what = "group " + id;
			if (g == null) result = 1;
			else if ((flags & 1) != 0) {
				g.removed = true;
				for (Contact c : u.contacts)
					if (c.group == id) c.removed = true;
				what += " removed";
			} else {
				g.name = name;
				what += " renamed \"" + name + "\"";
			}
		} else {
			int i = id - FIRST_CONTACT_ID;
			Contact c = i >= 0 && i < u.contacts.size() && !u.contacts.get(i).removed ? u.contacts.get(i) : null;
			what = "contact " + id + (c != null ? " " + c.email : "");
			if (c == null) result = 1;
			else if ((flags & 1) != 0) {
				c.removed = true;
				what += " removed";
			} else {
				c.flags = flags;
				c.group = group;
				c.nick = name;
				if (phones != null) c.phones = phones;
				what += " flags 0x" + Integer.toHexString(flags) + " group " + group + " \"" + name + "\"";
				User cu = users.get(key(c.email));
				if (cu != null) sendStatus(u, cu);
			}
		}
		s.send(MODIFY_CONTACT_ACK, seq, new Out().ul(result));
		log(u.login + ": MODIFY_CONTACT " + what + " -> result " + result);
	}

	private void search(Session s, int seq, In in) {
		Map<Integer, String> q = new TreeMap<>();
		while (in.more()) {
			int field = in.ul();
			q.put(field, in.lps().trim());
		}
		List<User> rows = new ArrayList<>();
		for (User x : users.values())
			if (rows.size() < MAX_ROWS && matches(x, q)) rows.add(x);
		int status = searchStatus >= 0 ? searchStatus : rows.isEmpty() ? 0 : 1;
		searchStatus = -1;
		Out o = new Out().ul(status).ul(FIELDS.length).ul(MAX_ROWS).ul((int) (System.currentTimeMillis() / 1000));
		for (String f : FIELDS) o.lps(f);
		if (status == 1)
			for (User x : rows) {
				int at = x.login.indexOf('@');
				o.lps(x.login.substring(0, at)).lps(x.login.substring(at + 1)).lps(x.nick).lps(x.first).lps(x.last)
						.lps(x.sex).lps(x.birthday).lps(x.phone).lps(x.location);
			}
		s.send(ANKETA_INFO, seq, o);
		log(s.user.login + ": WP_REQUEST " + q + " -> ANKETA_INFO status " + status + ", " + rows.size() + " rows");
	}

	private boolean matches(User x, Map<Integer, String> q) {
		int at = x.login.indexOf('@');
		for (Map.Entry<Integer, String> e : q.entrySet()) {
			String v = e.getValue();
			if (v.isEmpty()) continue;
			boolean ok;
			switch (e.getKey()) {
			case 0: ok = v.equalsIgnoreCase(x.login.substring(0, at)); break;
			case 1: ok = v.equalsIgnoreCase(x.login.substring(at + 1)); break;
			case 2: ok = v.equalsIgnoreCase(x.nick); break;
			case 3: ok = v.equalsIgnoreCase(x.first); break;
			case 4: ok = v.equalsIgnoreCase(x.last); break;
			case 5: ok = v.equals(x.sex); break;
			case 7: ok = age(x) >= Integer.parseInt(v); break;
			case 8: ok = age(x) >= 0 && age(x) <= Integer.parseInt(v); break;
			case 9: ok = !v.equals("1") || online.containsKey(key(x.login)); break;
			default: ok = true;
			}
			if (!ok) return false;
		}
		return true;
	}

	private static int age(User x) {
		try {
			return Period.between(LocalDate.parse(x.birthday), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private void http(Socket s) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), LATIN1));
			String request = r.readLine();
			for (String h; (h = r.readLine()) != null && !h.isEmpty();) { }
			String[] p = request == null ? new String[0] : request.split(" ");
			String path = p.length > 1 ? p[1] : "";
			if (path.startsWith("http://")) {
				int i = path.indexOf('/', 7);
				path = i < 0 ? "/" : path.substring(i);
			}
			byte[] body = null;
			if (path.startsWith("/mail/") && path.endsWith("/_mrimavatar"))
				body = avatar(path.substring(6, path.length() - 12));
			boolean found = body != null;
			if (!found) body = "No avatar\n".getBytes(LATIN1);
			OutputStream o = s.getOutputStream();
			o.write(((found ? "HTTP/1.0 200 OK\r\nContent-Type: image/png" : "HTTP/1.0 404 Not Found\r\nContent-Type: text/plain")
					+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
			o.write(body);
			o.flush();
			log("HTTP " + request + " -> " + (found ? "200, " + body.length + " bytes" : "404"));
		} catch (IOException e) {
		} finally {
			try { s.close(); } catch (IOException e) { }
		}
	}

	private byte[] avatar(String user) throws IOException {
		InputStream in;
		if (avatarDir != null) {
			File f = new File(avatarDir, user + ".png");
			in = f.isFile() ? new FileInputStream(f) : null;
		} else {
			in = MrimServer.class.getResourceAsStream("avatars/" + user + ".png");
		}
		if (in == null) return null;
		try (InputStream i = in) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = i.read(buf)) > 0;) b.write(buf, 0, n);
			return b.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		int mrimPort = args.length > 0 ? Integer.parseInt(args[0]) : 2042;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		File data = new File(args.length > 2 ? args[2] : "stubs/mrimserver/users.txt");
		MrimServer server = args.length > 2 || data.isFile() ? new MrimServer(data)
				: new MrimServer(MrimServer.class.getResourceAsStream("users.txt"));
		server.start(mrimPort, httpPort);
		System.out.println("MRIM stand-in: MRIM 127.0.0.1:" + server.getMrimPort() + " (sessions on "
				+ server.getSessionPort() + "), avatar proxy 127.0.0.1:" + server.getHttpPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 4);
			if (w[0].equals("mail") && w.length == 4) server.sendMail(w[1], w[2], w[3]);
			else if (w[0].equals("search-status") && w.length == 2) server.setSearchStatus(Integer.parseInt(w[1]));
			else if (w[0].equals("quit")) {
				server.stop();
				return;
			} else if (!w[0].isEmpty())
				System.out.println("commands: mail <login> <from> <subject...> | search-status <n> | quit");
		}
	}
}
