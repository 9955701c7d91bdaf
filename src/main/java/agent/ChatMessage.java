package agent;

import java.util.Date;

import multime.MultiME;

/**
 * One chat message as Contact.appendMessage shows it: ">>HH:MM: text" incoming,
 * "<<" + marker + "HH:MM: text" outgoing. The marker is ' ' for none, '?' for a packed
 * authorisation request (Base64 text), or a delivery mark that Contact.setStatus later replaces.
 */
public class ChatMessage {
	String text;
	String time;
	char marker = ' ';
	boolean outgoing = false;
	int index;

	/**
	 * The moment the status became away (ChatActions.setStatus), for the auto-reply's %time% and
	 * %date%.
	 */
	static Date date = null;

	static {
		MultiME.classLoaded("agent.ChatMessage");
	}

	/**
	 * MRIM texts break lines with "\r\n"; the chat and its history keep a single '\n'.
	 */
	static String decodeText(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\r') {
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n')
					continue;
				ch = '\n';
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.ChatMessage");
		date = null;
	}

	public static void staticSuperCleaningRoutine() {
		date = null;
	}

}
