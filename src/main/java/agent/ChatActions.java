package agent;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

import multime.MultiME;

/**
 * What the user sends: messages, SMS, status, contact flags and authorisation.
 */
public class ChatActions implements Constants {

	/**
	 * Packet seq -> { contact, message index } of each sent message waiting for MESSAGE_STATUS
	 * (ReplyHandler.onPacket1012).
	 */
	static Hashtable sentMessages = new Hashtable();

	private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	private static final String CYRILLIC_UPPER = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i",
		"j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch",
		"", "y", "'", "e", "yu", "ya" };

	static {
		MultiME.classLoaded("agent.ChatActions");
	}

	/**
	 * MESSAGE to the contact. The chat shows it as outgoing, with the pending mark '*' while a
	 * MESSAGE_STATUS is due (no flag 0x4); an authorisation request (flag 0x8) is not shown. b is
	 * true for the auto-reply, which is sent and shown like any other message.
	 */
	public static void sendMessage(Contact contact, String text, int flags, boolean b) {
		if (offline())
			return;
		Packet packet = new Packet(PACKET_1008);
		int length = contact.email.length();
		// the rtf part stays empty: its zero length is already in the new array
		packet.payload = new byte[16 + length + text.length()];
		ConfigLoader.writeInt(packet.payload, 0, flags);
		ConfigLoader.writeCp1251String(packet.payload, 4, contact.email);
		ConfigLoader.writeCp1251String(packet.payload, 8 + length, text);
		ChatMessage message = null;
		if ((flags & PACKET_1008_FLAG_0008) == 0) {
			message = new ChatMessage();
			message.text = text;
			message.outgoing = true;
			if ((flags & PACKET_1008_FLAG_0004) == 0)
				message.marker = '*';
			contact.appendMessage(message, false);
		}
		// held until the seq is stored, so a fast MESSAGE_STATUS finds it
		synchronized (sentMessages) {
			MailAgent.connection.send(packet);
			if (message != null && message.marker == '*')
				sentMessages.put(new Integer(packet.seq),
					new Object[] { contact, new Integer(message.index) });
		}
	}

	/**
	 * SMS to the number; with a contact, its chat shows what was sent.
	 */
	public static void sendSms(Contact contact, String number, String text) {
		if (offline())
			return;
		Packet packet = new Packet(PACKET_1039);
		packet.payload = new byte[12 + number.length() + text.length()];
		ConfigLoader.writeCp1251String(packet.payload, 4, number);
		ConfigLoader.writeCp1251String(packet.payload, 8 + number.length(), text);
		MailAgent.connection.send(packet);
		if (contact != null) {
			ChatMessage message = new ChatMessage();
			message.text = "СМС " + number + ": " + text;
			message.outgoing = true;
			contact.appendMessage(message, false);
		}
	}

	/**
	 * 1 online, 2 away, 3 invisible. Offline the status is only kept for the next LOGIN2.
	 */
	public static void setStatus(int status) {
		MailAgent.loginCode = status;
		if (status == STATUS_AWAY)
			ChatMessage.date = new Date();
		if (MailAgent.isOnline()) {
			Packet packet = new Packet(PACKET_1022);
			packet.payload = new byte[4];
			ConfigLoader.writeInt(packet.payload, 0,
				status == STATUS_FLAGGED_ONLINE ? STATUS_FLAG | STATUS_ONLINE : status);
			MailAgent.connection.send(packet);
		}
		// the status menu has just asked for the main menu, which may not be current yet
		Displayable current = JAgent.display.getCurrent();
		if (current == Navigator.mainMenu || current == Navigator.statusScreen)
			Navigator.showMainMenu();
		else if (current == Navigator.contactList)
			Navigator.showContactList(true);
	}

	/**
	 * Toggles flag 8 (always visible), 4 (always invisible) or 16 (ignore) of the selected contact;
	 * 0 takes it off the list shown by Списки... (listMode 1 ignore, 2 invisible, 3 visible).
	 */
	public static void setFlag(int flag) {
		Contact contact = Navigator.selectedContact;
		int type = flag != 0 ? contact.contactFlags ^ flag
			: contact.contactFlags & ~(Navigator.listMode == 1 ? 16 : Navigator.listMode == 2 ? 4 : 8);
		if (!Roster.modify(contact, type, contact.group, contact.title))
			return;
		contact.contactFlags = type;
		// sort() rebuilds the ignore list that Списки... shows
		Roster.sort();
		if (flag == 0)
			Navigator.showLists(Navigator.listMode);
		else
			Navigator.showContactActions();
	}

	/**
	 * Grants the selected contact's authorisation request.
	 */
	public static void authorize() {
		if (offline())
			return;
		String address = Navigator.selectedContact.email;
		Packet packet = new Packet(PACKET_1020);
		packet.payload = new byte[4 + address.length()];
		ConfigLoader.writeCp1251String(packet.payload, 0, address);
		MailAgent.connection.send(packet);
	}

	/**
	 * The text of an authorisation request (flag 0x8): Base64 of UL 2, LPS own nick, LPS text.
	 */
	public static String authRequestText() {
		String nick = ConfigLoader.getString(MailAgent.values, "MRIM.NICKNAME", Navigator.login);
		String text = "Здравствуйте. Пожалуйста, добавьте меня в список ваших контактов.";
		byte[] data = new byte[12 + nick.length() + text.length()];
		ConfigLoader.writeInt(data, 0, 2);
		ConfigLoader.writeCp1251String(data, 4, nick);
		ConfigLoader.writeCp1251String(data, 8 + nick.length(), text);
		return Base64.encode(data);
	}

	/**
	 * Cyrillic letters to Latin ones ("Щука" -> "Schuka"); other characters stay.
	 */
	public static String transliterate(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int k = CYRILLIC.indexOf(ch);
			if (k >= 0) {
				sb.append(LATIN[k]);
			} else if ((k = CYRILLIC_UPPER.indexOf(ch)) >= 0) {
				String latin = LATIN[k];
				if (latin.length() > 0)
					sb.append(Character.toUpperCase(latin.charAt(0))).append(latin.substring(1));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Requests need a connection: without one, error 122.
	 */
	private static boolean offline() {
		if (MailAgent.isOnline())
			return false;
		ConnectionException.report(new ConnectionException(122, 0));
		return true;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.ChatActions");
		sentMessages = new Hashtable();
	}

	public static void staticSuperCleaningRoutine() {
		sentMessages = null;
	}

}
