/*
 * The contact store: the groups (Group, level = the MRIM group index) and the contacts
 * (Contact) of the current account. items is kept sorted so that each group's contacts follow one
 * another in the order of the groups, which is how Navigator.showContactList walks them. Two
 * groups always close the list: 102 for phone contacts (e-mail "phone") and 103 for senders that
 * are not in the list. A contact's status holds its status icon: 0 offline, 1 online, 2 away,
 * 3 invisible, the same icons as the own status (MailAgent.loginCode).
 *
 * Changes go to the server (ADD_CONTACT 0x1019, MODIFY_CONTACT 0x101B). A change to a contact or
 * group shows at once; an added contact or group shows when ADD_CONTACT_ACK brings its id.
 * ReplyHandler calls onContactAdded for 0x101A and onContactModified for 0x101C.
 */
package agent;

import java.util.Vector;

import app.config.Settings;
import app.ui.DialogListener;
import app.ui.InputForm;
import app.ui.RecordStoreConfig;
import multime.MultiME;

public class Roster implements DialogListener, MenuListener {

	/** The contacts, sorted by group, then by status (setting 35 = 0) and name. */
	static Vector items = new Vector();
	/** The contacts on the ignore list (type bit 16), rebuilt by sort(). */
	static Vector allItems = new Vector();
	private static Vector groups = new Vector();
	/** Contacts (Contact) and groups (Group) sent with ADD_CONTACT, waiting for the ack. */
	private static Vector pendingAdds = new Vector();
	/** Read position in the CONTACT_LIST2 being loaded. */
	private static int pos;

	static {
		MultiME.classLoaded("agent.Roster");
		clear();
	}

	/** The name typed on the first step of "Добавить телефонный". */
	private String phoneName;

	public static int size() {
		return items.size();
	}

	public static Contact get(int index) {
		return index >= 0 && index < items.size() ? (Contact) items.elementAt(index) : null;
	}

	public static int groupCount() {
		return groups.size();
	}

	public static Group groupAt(int index) {
		return (Group) groups.elementAt(index);
	}

	public static Contact findContact(String address) {
		for (int i = 0; i < items.size(); i++)
			if (get(i).email.equals(address))
				return get(i);
		return null;
	}

	/** Position of the group with this level; a level with no group sorts after all groups. */
	private static int rank(int level) {
		int g = 0;
		while (g < groups.size() && groupAt(g).level != level)
			g++;
		return g;
	}

	private static int compare(Contact a, Contact b, boolean byStatus) {
		int d = rank(a.group) - rank(b.group);
		if (d == 0 && byStatus)
			d = (a.status == 0 ? 4 : a.status) - (b.status == 0 ? 4 : b.status);
		return d != 0 ? d : a.title.toLowerCase().compareTo(b.title.toLowerCase());
	}

	/** Sorts the contacts and counts each group's members and those online. */
	public static void sort() {
		synchronized (items) {
			boolean byStatus = Settings.getInt(35, 1) == 0;
			for (int g = 0; g < groups.size(); g++) {
				groupAt(g).count = 0;
				groupAt(g).unread = 0;
			}
			allItems.removeAllElements();
			for (int i = 0; i < items.size(); i++) {
				Contact m = get(i);
				int j = i;
				while (j > 0 && compare(get(j - 1), m, byStatus) > 0)
					j--;
				items.removeElementAt(i);
				items.insertElementAt(m, j);
				int g = rank(m.group);
				if (g < groups.size()) {
					groupAt(g).count++;
					if (m.status > 0)
						groupAt(g).unread++;
				}
				if ((m.contactFlags & 16) != 0)
					allItems.addElement(m);
			}
		}
	}

	/** Empties the store, leaving only the groups 102 and 103. */
	public static void clear() {
		synchronized (items) {
			items.removeAllElements();
			allItems.removeAllElements();
			pendingAdds.removeAllElements();
			groups.removeAllElements();
			groups.addElement(new Group(102, 102, "Телефонные контакты"));
			groups.addElement(new Group(103, 103, "Не в списке"));
		}
	}

	/** Loads the saved list of the current account: the group count, the groups, the contacts. */
	public static void reload() {
		clear();
		String[] entries = new RecordStoreConfig(Navigator.historyPrefix + "list").loadEntries();
		if (entries == null)
			return;
		int groupCount = Integer.parseInt(entries[0]);
		for (int i = 1; i < entries.length; i++) {
			if (i <= groupCount) {
				Group group = new Group(entries[i]);
				group.level = group.id;
				groups.insertElementAt(group, i - 1);
			} else {
				items.addElement(new Contact(entries[i]));
			}
		}
		sort();
	}

	private static void saveList() {
		synchronized (items) {
			int groupCount = groups.size() - 2;
			String[] entries = new String[1 + groupCount + items.size()];
			entries[0] = String.valueOf(groupCount);
			for (int g = 0; g < groupCount; g++)
				entries[1 + g] = groupAt(g).serialize();
			for (int i = 0; i < items.size(); i++)
				entries[1 + groupCount + i] = get(i).serialize();
			new RecordStoreConfig(Navigator.historyPrefix + "list").saveEntries(entries);
		}
	}

	/** At exit: saves the list and each contact's last messages. */
	public static void save() {
		saveList();
		for (int i = 0; i < items.size(); i++)
			get(i).saveHistory();
	}

	private static int ul(byte[] data) {
		pos += 4;
		return ConfigLoader.readInt(data, pos - 4);
	}

	private static String lps(byte[] data) {
		int length = ul(data);
		pos += length;
		return ConfigLoader.readCp1251String(data, pos - length, length);
	}

	/** The icon of an MRIM status: 0 offline, 1 online, 2 away, 3 invisible (0x80000001). */
	private static int statusIcon(int status) {
		return status == 0x80000001 ? 3 : status;
	}

	/**
	 * CONTACT_LIST2: replaces the list, keeping the chats of contacts already known (same e-mail;
	 * phone contacts also the same id) and of those not in the list. Groups and contacts are
	 * numbered by position, so an entry flagged removed (0x1) is skipped but still counted.
	 */
	public static void load(byte[] data) {
		if (ConfigLoader.readInt(data, 0) == 0) {
			synchronized (items) {
				Contact[] old = new Contact[items.size()];
				items.copyInto(old);
				clear();
				pos = 4;
				int groupCount = ul(data);
				lps(data);
				lps(data);
				for (int g = 0; g < groupCount; g++) {
					int flags = ul(data);
					String name = lps(data);
					if ((flags & 1) == 0)
						groups.insertElementAt(new Group(g, g, name), groups.size() - 2);
				}
				for (int id = 20; pos < data.length; id++) {
					int type = ul(data), group = ul(data);
					String email = lps(data), nick = lps(data);
					int flags = ul(data), status = ul(data);
					String phones = lps(data);
					if ((type & 1) != 0)
						continue;
					Contact m = null;
					for (int i = 0; i < old.length && m == null; i++)
						if (old[i].email.equals(email) && (old[i].id == id || !email.equals("phone")))
							m = old[i];
					if (m == null)
						m = new Contact(id);
					// ids shift when the server drops what was removed, and MODIFY_CONTACT names the id
					m.id = id;
					m.contactFlags = type;
					m.group = email.equals("phone") ? 102 : group;
					m.email = email;
					m.title = nick;
					m.flags = flags;
					m.status = statusIcon(status);
					m.phones = phones;
					items.addElement(m);
				}
				for (int i = 0; i < old.length; i++)
					if (old[i].group == 103 && !items.contains(old[i]))
						items.addElement(old[i]);
				sort();
				saveList();
			}
		}
		// After login the list takes the place of the status screen, unless the keyboard is locked.
		if (!StatusCanvas.isLocked())
			Navigator.showContactList(JAgent.display.getCurrent() == Navigator.contactList);
	}

	private static void refresh() {
		if (JAgent.display.getCurrent() == Navigator.contactList)
			Navigator.showContactList(true);
	}

	/** USER_STATUS: a contact coming online sounds (sound 1). */
	public static void setStatus(String email, int status) {
		Contact m = findContact(email);
		if (m == null)
			return;
		int icon = statusIcon(status);
		if (m.status == 0 && icon != 0)
			Notifier.signal(1);
		m.status = icon;
		refresh();
	}

	public static void setStatusAll(int status) {
		for (int i = 0; i < items.size(); i++)
			get(i).status = statusIcon(status);
	}

	/**
	 * Sends ADD_CONTACT (type 0x1019) or MODIFY_CONTACT (0x101B, with the id first). Offline it
	 * reports "not connected" as the connection does and returns false.
	 */
	private static boolean send(int type, int id, int flags, int group, String email, String name,
			String phones) {
		if (!MailAgent.isOnline()) {
			ConnectionException.report(new ConnectionException(122, 0));
			return false;
		}
		Packet p = new Packet(type);
		int offset = type == 0x101B ? 4 : 0;
		p.payload = new byte[offset + 20 + email.length() + name.length() + phones.length()];
		ConfigLoader.writeInt(p.payload, 0, id);
		ConfigLoader.writeInt(p.payload, offset, flags);
		ConfigLoader.writeInt(p.payload, offset + 4, group);
		offset += 8;
		offset += 4 + ConfigLoader.writeCp1251String(p.payload, offset, email);
		offset += 4 + ConfigLoader.writeCp1251String(p.payload, offset, name);
		ConfigLoader.writeCp1251String(p.payload, offset, phones);
		MailAgent.connection.send(p);
		return true;
	}

	/**
	 * MODIFY_CONTACT for a contact: its e-mail and phones with these flags, group and name (also
	 * ChatActions.setFlag). False when offline: nothing was sent.
	 */
	static boolean modify(Contact m, int flags, int group, String name) {
		return send(0x101B, m.id, flags, group, m.email, name, m.phones);
	}

	/** ADD_CONTACT; what is added (a Contact or a Group) waits for the ack's id. */
	private static boolean sendAdd(Object added, int flags, int group, String email, String name,
			String phones) {
		if (!send(0x1019, 0, flags, group, email, name, phones))
			return false;
		pendingAdds.addElement(added);
		return true;
	}

	/**
	 * ADD_CONTACT for a contact; it joins the list when the ack brings its id. A phone contact
	 * (e-mail "phone") goes to group 102 with the phone flag 0x100000.
	 */
	private static boolean add(String email, String nick, String phones, int group) {
		Contact m = new Contact(-1);
		m.email = email;
		m.title = nick;
		m.phones = phones;
		boolean phone = email.equals("phone");
		m.group = phone ? 102 : group;
		m.contactFlags = phone ? 0x100000 : 0;
		// a new contact is not authorised until the other side grants it
		m.flags = phone ? 0 : 1;
		return sendAdd(m, m.contactFlags, m.group, email, nick, phones);
	}

	/** Row "Добавить" on a contact not in the list, and ContactSearch's Добавить: group 0. */
	public static void addContact(String address, String nick) {
		add(address, nick, "", 0);
	}

	/**
	 * Called by ReplyHandler for ADD_CONTACT_ACK 0x101A (result 0 ok, newId the new contact's id
	 * or group's index). Acks come in the order of the requests.
	 */
	public static void onContactAdded(int result, int newId) {
		if (pendingAdds.isEmpty())
			return;
		Object added = pendingAdds.elementAt(0);
		pendingAdds.removeElementAt(0);
		if (result != 0) {
			Navigator.showAlert("Ошибка", added instanceof Group
					? "Не удалось добавить группу" : "Не удалось добавить контакт");
			return;
		}
		synchronized (items) {
			if (added instanceof Group) {
				Group group = (Group) added;
				group.id = group.level = newId;
				groups.insertElementAt(group, rank(102));
			} else {
				Contact m = (Contact) added;
				// a sender not in the list keeps its chat and becomes the new contact
				Contact known = m.group == 102 ? null : findContact(m.email);
				if (known != null) {
					known.group = m.group;
					known.title = m.title;
					known.flags = m.flags;
					m = known;
				} else {
					items.addElement(m);
				}
				m.id = newId;
				if (m.group != 102)
					ChatActions.sendMessage(m, ChatActions.authRequestText(), 12, false);
			}
		}
		refresh();
	}

	/** Called by ReplyHandler for MODIFY_CONTACT_ACK 0x101C (result 0 ok). */
	public static void onContactModified(int result) {
		if (result != 0)
			Navigator.showAlert("Ошибка", "Не удалось изменить контакт");
	}

	/** Group row "Добавить контакт": asks for the e-mail (result 5). */
	public static void showAddContact() {
		new InputForm(5, JAgent.display, new Roster(), "Добавить контакт", "", 2, true);
	}

	/**
	 * Group row "Добавить телефонный": asks for the name (6), then the numbers, comma-separated
	 * (7); the contact shows under the phone contacts (102).
	 */
	public static void showAddPhoneContact() {
		new InputForm(6, JAgent.display, new Roster(), "Имя", "", 2, true);
	}

	/** Contact row "Переместить": the groups to choose from (ChoiceForm 8). */
	public static void showMoveContact() {
		String[] names = new String[groups.size() - 2];
		for (int g = 0; g < names.length; g++)
			names[g] = groupAt(g).name;
		new ChoiceForm(8, JAgent.display, new Roster(), "Переместить", names, null,
				rank(Navigator.selectedContact.group));
	}

	/** ChoiceForm 8: moves the selected contact to the chosen group (none moves on Back). */
	public void onChoice(int kind, int action, int item, String text) {
		Contact c = Navigator.selectedContact;
		int level = action == ChoiceForm.ACTION_OK ? groupAt(item).level : c.group;
		if (level == c.group || modify(c, c.contactFlags, level, c.title)) {
			c.group = level;
			Navigator.showContactList(false);
		}
	}

	/**
	 * InputForm results: 1 delete contact, 2 rename contact, 3 add group, 4 rename group (or,
	 * with an empty value, the confirmation to delete it), 5 add contact, 6 and 7 add a phone
	 * contact.
	 */
	public void onDialogResult(int id, int result, String value) {
		Contact c = Navigator.selectedContact;
		Group g = Navigator.selectedGroup;
		// false when nothing went out: the "not connected" alert stays on screen
		boolean sent = true;
		if (result == InputForm.RESULT_OK) {
			switch (id) {
			case 1:
				if (sent = modify(c, c.contactFlags | 1, c.group, c.title))
					items.removeElement(c);
				break;
			case 2:
				if (sent = modify(c, c.contactFlags, c.group, value))
					c.title = value;
				break;
			case 3:
				sent = sendAdd(new Group(0, 0, value), 2, 0, "", value, "");
				break;
			case 4:
				boolean delete = value.length() == 0;
				if (!(sent = send(0x101B, g.level, delete ? 3 : 2, 0, "", delete ? g.name : value, "")))
					break;
				if (delete) {
					// the server drops the group's contacts with it
					groups.removeElement(g);
					for (int i = items.size() - 1; i >= 0; i--)
						if (get(i).group == g.level)
							items.removeElementAt(i);
				} else {
					g.name = value;
				}
				break;
			case 5:
				sent = add(value, value, "", g.level);
				break;
			case 6:
				Roster next = new Roster();
				next.phoneName = value;
				new InputForm(7, JAgent.display, next, "Телефоны", "", 2, true);
				return;
			case 7:
				sent = add("phone", phoneName, value, 102);
				break;
			}
		}
		if (sent)
			Navigator.showContactList(false);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Roster");
		items = new Vector();
		allItems = new Vector();
		groups = new Vector();
		pendingAdds = new Vector();
		pos = 0;
		clear();
	}

	public static void staticSuperCleaningRoutine() {
		items = null;
		allItems = null;
		groups = null;
		pendingAdds = null;
		pos = 0;
	}
}
