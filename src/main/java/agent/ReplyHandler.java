package agent;

import multime.MultiME;

/**
 * Server replies that MailAgent.handlePacket passes on: messages (0x1009, offline 0x101D), their
 * delivery (0x1012), contact changes (0x101A, 0x101C) and SMS (0x1040).
 */
public class ReplyHandler implements Constants {

	static {
		MultiME.classLoaded("agent.ReplyHandler");
	}

	/**
	 * OFFLINE_MESSAGE: 8-byte uidl, then LPS of an RFC822 text whose "From:" and "X-MRIM-Flags:"
	 * (hex) headers give the sender and the flags; the body follows the blank line. Delivered like a
	 * message, then deleted on the server (0x101E with the uidl).
	 */
	public static void onPacket101D(byte[] data) {
		String text = ConfigLoader.readCp1251String(data, 12, ConfigLoader.readInt(data, 8));
		String from = "";
		int flags = 0, start = 0, end;
		while ((end = text.indexOf('\n', start)) >= 0) {
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0)
				break;
			if (line.startsWith("From:"))
				from = line.substring(5).trim();
			else if (line.startsWith("X-MRIM-Flags:"))
				flags = Integer.parseInt(line.substring(13).trim(), 16);
		}
		deliver(from, text.substring(start), flags);
		Packet packet = new Packet(PACKET_101E);
		packet.payload = new byte[8];
		System.arraycopy(data, 0, packet.payload, 0, 8);
		MailAgent.connection.send(packet);
	}

	/**
	 * MESSAGE_ACK: UL msg id, UL flags, LPS from, LPS text, LPS rtf. Answered with MESSAGE_RECV
	 * (LPS from, UL msg id) unless flag 0x4.
	 */
	public static void onPacket1009(byte[] data) {
		int msgId = ConfigLoader.readInt(data, 0), flags = ConfigLoader.readInt(data, 4);
		int length = ConfigLoader.readInt(data, 8);
		String from = ConfigLoader.readCp1251String(data, 12, length);
		String text = ConfigLoader.readCp1251String(data, 16 + length,
			ConfigLoader.readInt(data, 12 + length));
		if ((flags & PACKET_1008_FLAG_0004) == 0) {
			Packet packet = new Packet(PACKET_1011);
			packet.payload = new byte[8 + length];
			ConfigLoader.writeCp1251String(packet.payload, 0, from);
			ConfigLoader.writeInt(packet.payload, 4 + length, msgId);
			MailAgent.connection.send(packet);
		}
		deliver(from, text, flags);
	}

	/**
	 * A sender missing from the list joins group 103 ("Не в списке"), with an id made from its
	 * address for its history store. Ignored contacts' messages are dropped; a typing notice
	 * (0x400) gives the contact the typing icon for 11 s; an authorisation request (0x8) shows its
	 * text and offers "Авторизовать" (Contact.appendMessage, marker '?').
	 */
	private static void deliver(String from, String text, int flags) {
		Contact contact = Roster.findContact(from);
		if (contact == null) {
			contact = new Contact(from.hashCode());
			contact.email = from;
			contact.title = from;
			contact.group = 103;
			Roster.items.addElement(contact);
		}
		if ((contact.contactFlags & 16) != 0)
			return;
		if ((flags & PACKET_1008_FLAG_0400) != 0) {
			contact.typingTime = System.currentTimeMillis();
			if (JAgent.display.getCurrent() == Navigator.contactList)
				Navigator.showContactList(true);
			return;
		}
		ChatMessage message = new ChatMessage();
		message.text = text;
		if ((flags & PACKET_1008_FLAG_0008) != 0)
			message.marker = '?';
		contact.appendMessage(message, true);
	}

	/**
	 * MESSAGE_STATUS for a message ChatActions.sendMessage sent with this seq: '+' delivered, '!'
	 * an error.
	 */
	public static void onPacket1012(int seq, int status) {
		Object[] sent;
		synchronized (ChatActions.sentMessages) {
			sent = (Object[]) ChatActions.sentMessages.remove(new Integer(seq));
		}
		if (sent == null)
			return;
		Contact contact = (Contact) sent[0];
		contact.setStatus(((Integer) sent[1]).intValue(), status == PACKET_1012_STATUS_0000 ? '+' : '!');
		if (JAgent.display.getCurrent() == Navigator.messageScreen && Navigator.selectedContact == contact)
			Navigator.messageScreen.repaint();
	}

	public static void onPacket101A(int result, int id) {
		Roster.onContactAdded(result, id);
	}

	public static void onPacket101C(int result) {
		Roster.onContactModified(result);
	}

	/**
	 * SMS_ACK: 1 sent.
	 */
	public static void onPacket1040(int result) {
		Navigator.showAlert("СМС", result == PACKET_1040_VALUE_1 ? "Отправлено" : "Не отправлено");
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.ReplyHandler");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
