/*
 * Drives the agent's menu screens and forms, and routes every user command between them. Each show
 * method builds or reuses a ChatCanvas, Form or TextBox, stores it in a static field and registers
 * a fresh Navigator as its listener. commandAction then finds the source screen by comparing the
 * Displayable against those fields, and calls the next show method or a Roster, ChatActions
 * or MailAgent operation. All state is static and shared. The contact list sets selectedContact
 * and selectedGroup, and the action screens read them, so those screens must open only after a
 * selection. Settings forms are saved by position, reading items back in the order they were
 * appended.
 */
package agent;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.config.Settings;
import app.ui.InputForm;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * All fields are static, so any new Navigator registered as a listener sees the same screens and
 * selection. That is why the show methods can freely create a new instance per screen.
 */
public class Navigator implements CommandListener, SelectionListener, MenuListener {
  static {
    // Reports the class load to MultiME. staticClinitSuperClone repeats the same call when it
    // reinitialises the fields.
    MultiME.classLoaded("agent.Navigator");
  }

  public static final int MAX_USER_GROUP_ID = 20;
  public static final int LIST_MODE_MENU = 0;
  /**
   * Default for setting 101, the auto-reply text field on the interface form, when nothing has
   * been stored yet.
   */
  public static final String DEFAULT_AUTOREPLY = "Я отсутствую с %time%.";
  /**
   * Built once and then reused. showMainMenu clears and refills it on every call, so its items
   * always match the current connection state.
   */
  static ChatCanvas mainMenu = null;
  static  ChatCanvas settingsMenu = null;
  /**
   * Reused while non-null. Setting it to null, as the Menu command does, makes the next
   * showContactList build a new canvas that reads the current full-screen setting 32 again.
   */
  static  ChatCanvas contactList = null;
  static  ChatCanvas contactActions = null;
  static  ChatCanvas messageScreen = null;
  static  ChatCanvas aboutScreen = null;
  static  ChatCanvas statusScreen = null;
  static  ChatCanvas trafficScreen = null;
  static  ChatCanvas mailScreen = null;
  static  ChatCanvas groupScreen = null;
  static  ChatCanvas listsScreen = null;
  /**
   * The contact the action, message, text-box and SMS screens work on. showContactList resets it
   * to null on every rebuild, so those screens must be reached through a fresh selection.
   */
  static  Contact selectedContact = null;
  static  Group selectedGroup = null;
  /**
   * Passed as the third argument of ChatActions.sendMessage when a typed message is sent. It is
   * reset to 0 after each send and before a text box opened from the list.
   */
  static  int messageFlags = 0;
  static  String login = "Агент@mail.ru";
  static  String password = new String();
  static  int loginHash = 0;
  /**
   * Prefix of the record stores that keep each chat's history, one per account: ConfigLoader
   * makes it from the login hash when the credentials load.
   */
  static  String historyPrefix = "H0_";
  /**
   * Filled by Copy on the message screen, or by leaving the text box with unsent text. Paste
   * appends it to the end of the text box.
   */
  static  String clipboardText = null;
  /**
   * Last value seen under "MESSAGES.UNREAD". The new value is compared against it so the notifier
   * fires only when the count changes to a non-zero number.
   */
  static  int lastUnreadCount = 0;
  static  Command exitCommand = new Command("Выход", Command.EXIT, 1);
  static  Command backCommand = new Command("Назад", Command.BACK, 1);
  static  Command menuCommand = new Command("Меню", Command.BACK, 1);
  static  Command selectCommand = new Command("Выбрать", Command.OK, 1);
  static  Command saveCommand = new Command("Сохранить", Command.OK, 1);
  static  Command replyCommand = new Command("Ответ", Command.OK, 1);
  static  Command deleteCommand = new Command("Удалить", Command.OK, 1);
  static  Command translitCommand = new Command("Транслит", Command.ITEM, 1);
  static  Command smsCommand = new Command("СМС", Command.ITEM, 1);
  static  Command helpCommand = new Command("Справочник", Command.ITEM, 1);
  static  Command mailsCommand = new Command("Письма", Command.ITEM, 1);
  static  Command groupCommand = new Command("Группа...", Command.ITEM, 1);
  static  Command contactCommand = new Command("Контакт...", Command.ITEM, 1);
  static  Command listsCommand = new Command("Списки...", Command.ITEM, 1);
  static  Command copyCommand = new Command("Копировать", Command.ITEM, 1);
  static  Command clearCommand = new Command("Очистить...", Command.ITEM, 1);
  static  Command pasteCommand = new Command("Вставить", Command.ITEM, 1);
  static  Command emotionsCommand = new Command("Эмоции", Command.ITEM, 1);
  static  Command addCommand = new Command("Добавить", Command.ITEM, 1);
  static  Command updateCommand = new Command("Обновить", Command.ITEM, 1);
  static  Command okCommand = new Command("OK", Command.OK, 1);
  /**
   * 0 means the list-type menu. 1, 2 and 3 mean a list of contacts, taken from the id of the
   * chosen menu row. It decides how Back and Delete behave on listsScreen.
   */
  public static  int listMode = 0;
  static  TextBox messageTextBox = null;
  static  Form smsForm = null;
  /**
   * At most one pending timer exists: showTextBox cancels the old one before scheduling a new one,
   * and any text-box command cancels it.
   */
  static  Timer idleTimer = null;
  static  Form settingsForm = null;
  /**
   * Tells the save branch of commandAction which form layout settingsForm holds: 1 connection, 2
   * interface, 4 notification, 5 cost.
   */
  static  int settingsFormType = -1;
  private static  ChatCanvas keysMenu = null;
  /**
   * -1 while keysMenu lists the keys. Otherwise it is the key slot, 0 to 8, whose action is being
   * chosen.
   */
  private static  int keyIndex = -1;
  /**
   * Indexed by the action code stored in ChatCanvas.keyCodes, and the same codes are the cases of
   * handleKeyAction. For example, index 6, "Тихий режим", toggles quietMode.
   */
  private static  String[] actionNames;
  public final  String[] clearOptions = { "Очистить" };
  /**
   * Row order matters: onChoice treats item 0 as only this contact, 1 as all others and 2
   * as everyone.
   */
  public  final String[] historyOptions = { "Только этого", "Всех кроме этого", "Всех" };
  public static boolean quietMode = false;

  public static synchronized void showMainMenu() {
    // The canvas is created only once. Later calls skip straight to refilling the item list.
    if (mainMenu == null) {
      mainMenu = new ChatCanvas(login, false);
      mainMenu.setCommandListener(new Navigator());
      mainMenu.setFireCommand(selectCommand);
    }
    // Items are rebuilt every time. The first argument is an icon and the last is the id that
    // commandAction switches on, so an id must keep its case there when rows are added or
    // reordered.
    mainMenu.clearItems();
    // Online, the left command is Back to the contact list and Exit is removed. Offline, the
    // reverse happens, so only one of the two is ever attached.
    if (MailAgent.isOnline()) {
      mainMenu.addItemWithText(18, "Заблокировать", 0);
      mainMenu.addItemWithText(6, "Отключиться", 1);
      mainMenu.addItemWithText(MailAgent.loginCode, "Сменить статус", 2);
      mainMenu.addItemWithText(28, "Найти контакт", 3);
      mainMenu.removeCommand(exitCommand);
      mainMenu.setClearCommand(backCommand);
    } else {
      mainMenu.addItemWithText(5, "Подключиться", 4);
      mainMenu.addItemWithText(MailAgent.loginCode, "Сменить статус", 2);
      mainMenu.addItemWithText(31, "Контакт-лист", 10);
      mainMenu.removeCommand(backCommand);
      mainMenu.setClearCommand(exitCommand);
    }
    mainMenu.addItemWithText(7, "Настройки", 5);
    mainMenu.addItemWithText(8, "Трафик", 6);
    mainMenu.addItemWithText(9, "О программе", 7);
    mainMenu.addItemWithText(10, "Выход", 8);
    // The minimise entry, id 11, is offered only on the SonyEricsson platform. Choosing it calls
    // JAgent.refreshDisplay(true).
    if (JAgent.ericssonPlatform) {
      mainMenu.addItemWithText(11, "Свернуть", 11);
    }
    mainMenu.show();
  }

  /**
   * Chooses the status icon shown for a contact, in priority order. A typing notice less than 11 s
   * ago gives 27, and unread messages override that with 36. Otherwise a "phone" contact gives 38,
   * group 103 or flags bit 0 gives 4, and anything else gives the icon held in status. The work is
   * synchronized on the contact so the fields are read consistently. An exception is printed and
   * the icon chosen so far, -1 if none, is returned.
   */
  public static int getContactIcon(Contact contact) {
    int icon = -1;
    try {
      synchronized (contact) {
        // The 11000 ms window keeps icon 27 for about 11 seconds after the last typing notice.
        if (System.currentTimeMillis() - contact.typingTime < 11000) {
          icon = 27;
        }
        if (contact.unread) {
          icon = 36;
        }
        if (icon != -1) {
          return icon;
        }
        if (contact.email.compareTo("phone") == 0) {
          icon = 38;
        } else if (contact.group == 103) {
          icon = 4;
        } else if ((contact.flags & 1) != 0) {
          icon = 4;
        } else if (((contact.status & 0x80000000)) != 0) {
          // the top bit is a marker; the remaining bits hold the icon
          icon = contact.status - 0x80000000;
        } else {
          icon = contact.status;
        }
      }
    } catch (Exception e1) {
      MultiME.out.println("getCImage: " + e1.getMessage());
    }
    return icon;
  }

  /**
   * Adds one contact row and returns 1 if it counts towards the unread total, else 0. The style is
   * colorAccent for contactFlags bit 4 and colorHighlight for bit 8, and colorBlue replaces both
   * when the contact holds messages. The row id is the contact's Roster index.
   */
  private static int appendContact(Contact contact, int index) {
    int color = 0;
    if ((contact.contactFlags & 4) != 0) {
      color = ChatCanvas.colorAccent;
    } else if ((contact.contactFlags & 8) != 0) {
      color = ChatCanvas.colorHighlight;
    }
    if (contact.messages.size() > 0) {
      color = ChatCanvas.colorBlue;
    }
    contactList.addItemStyled(color, getContactIcon(contact), contact.title, index);
    // A status carrying the top-bit marker is negative as an int, so a value like 0x80000005
    // returns 0 here.
    if (contact.status > 0) {
      return 1;
    }
    return 0;
  }

  /**
   * Rebuilds the contact list from Roster and shows it. The canvas is paused while its items
   * are replaced. The store is sorted first so row ids, which are store indexes, match the order
   * shown. Any exception during the rebuild falls back to the main menu. The refresh flag selects
   * the argument passed to activate: 2 when true, 1 when false.
   */
  public static synchronized void showContactList(boolean refresh) {
    if (contactList == null) {
      contactList = new ChatCanvas("Контакт-лист", Settings.getBoolean(32, false));
      contactList.setCommandListener(new Navigator());
      contactList.setListener(new Navigator());
      contactList.setCycleAllowed(false);
      contactList.setClearCommand(menuCommand);
      contactList.setFireCommand(selectCommand);
      contactList.addCommand(smsCommand);
      contactList.addCommand(listsCommand);
    }
    try {
      contactList.pause();
      Roster.sort();
      contactList.clearItems();
      // Row ids change after sorting, so any earlier selection is discarded here. Screens that
      // need a contact set it again from the new list.
      selectedContact = null;
      selectedGroup = null;
      // The Mails command is attached only while undelivered mail notices are waiting. It is
      // removed again once showMails has emptied the queue.
      if (MailAgent.pendingMessages.size() > 0) {
        contactList.addCommand(mailsCommand);
      } else {
        contactList.removeCommand(mailsCommand);
      }
      int total = 0;
      {
        String unreadText = (String) MailAgent.values.get("MESSAGES.UNREAD");
        int notifyIcon = -1;
        if (unreadText != null) {
          // Example: the value was 3 and is now 5, so the notifier fires and icon 36 is shown. On
          // the next rebuild it is still 5, so no signal is sent and "5" is shown as text instead.
          int parsed = Integer.parseInt(unreadText);
          if (parsed != 0 && parsed != lastUnreadCount) {
            Notifier.signal(2);
            notifyIcon = 36;
          }
          lastUnreadCount = parsed;
        }
        if (Roster.size() > 0) {
          boolean hideOffline = Settings.getBoolean(34, false);
          // Setting 33 switches between the grouped layout below and the flat list in the else
          // branch.
          if (Settings.getBoolean(33, true)) {
            int position = 0;
            int visibleCount = Roster.size();
            Contact contact = null;
            for (int g = 0; g < Roster.groupCount(); g++) {
              Group group = Roster.groupAt(g);
              // Groups with level 101 or more appear only when they have members. Setting 36
              // further hides every group with no members.
              if (group.level < 101 || group.count != 0) {
                if (!Settings.getBoolean(36, false) || group.count != 0) {
                  // Example: a group of level 5 with 2 unread out of 7 shows "(2/7)", and a group
                  // of level 101 with 3 members shows "(3)". Only the unread part feeds the header
                  // total.
                  String countText = "(" + (group.level >= 101 ? "" : group.unread + "/") + group.count + ")";
                  total += group.unread;
                  // Group rows get negative ids, -(g+1): group 0 is -1, group 1 is -2. That keeps
                  // them apart from contact indexes, and commandAction turns them back with -id-1.
                  contactList.addItemStyled(ChatCanvas.colorBlack, group.visible ? 43 : 44,
                      group.name + countText, -(g + 1));
                  // contacts are sorted by group, so this group's members follow in order
                  while (position < visibleCount && (contact = Roster.get(position)).group == group.level) {
                    // With setting 34 on, a contact is shown only if its status is positive, it
                    // has unread messages or its group is 102. A collapsed group hides all its
                    // members, but position still advances past them so the next group starts at
                    // its own contacts.
                    if ((!hideOffline || contact.status > 0 || contact.unread || contact.group == 102) && group.visible) {
                      appendContact(contact, position);
                    }
                    position++;
                  }
                }
              }
            }
          } else {
            // Flat layout. Every contact is listed in store order, and the total counts the
            // contacts whose appendContact returned 1.
            for (int i = 0; i < Roster.size(); i++) {
              Contact contact = Roster.get(i);
              if (!hideOffline || contact.status > 0 || contact.unread || (contact.group == 102)) {
                total += appendContact(contact, i);
              }
            }
          }
        }
        // Header row: "total/contact count", then either the notify icon or the last unread count,
        // then the traffic in Kb and the time.
        MessageItem accountItem = new MessageItem(MailAgent.loginCode, "" + total + "/"
            + Roster.size(), ChatCanvas.colorBlack, 0);
        accountItem.addText(" ", ChatCanvas.colorBlack);
        if (notifyIcon != -1) {
          accountItem.addSmile(notifyIcon);
        } else {
          accountItem.addText(lastUnreadCount == 0 ? null : "" + lastUnreadCount, ChatCanvas.colorBlack);
        }
        accountItem.addText(" " + TrafficStats.getTotalKb() + "Кб " + ConfigLoader.formatTime(null), ChatCanvas.colorBlack);
        contactList.addItem(accountItem);
        contactList.layoutItems(false);
        contactList.resume();
        contactList.showWithReason(refresh ? 2 : 1);
      }
    } catch (Exception e1) {
      // Any failure while rebuilding, such as a non-numeric "MESSAGES.UNREAD" value in parseInt,
      // falls back to the main menu.
      showMainMenu();
    }
  }

  /**
   * Called as the focus moves in the contact list. A negative index is a group row and toggles the
   * Group command; a non-negative index is a contact row and toggles the Contact command. checked
   * chooses add or remove, so only the command for the focused kind of row is offered.
   */
  public void onSelected(ChatCanvas canvas, int index, boolean checked) {
    try {
      if (index < 0) {
        if (checked) {
          canvas.addCommand(groupCommand);
        } else {
          canvas.removeCommand(groupCommand);
        }
      } else if (checked) {
        canvas.addCommand(contactCommand);
      } else {
        canvas.removeCommand(contactCommand);
      }
    } catch (Exception e1) {
    }
  }

  /**
   * Shows each waiting mail notice once and then empties the queue. Both steps happen in one
   * synchronized block, so a notice added by another thread cannot land between the read and the
   * clear and be lost.
   */
  public static synchronized void showMails() {
    JAgent.lightControl.setLevel(255);
    mailScreen = new ChatCanvas("Письма", false);
    mailScreen.setCommandListener(new Navigator());
    mailScreen.setClearCommand(backCommand);
    mailScreen.setFireCommand(backCommand);
    mailScreen.setSelectionMode(1);
    synchronized (MailAgent.pendingMessages) {
      for (int i = 0; i < MailAgent.pendingMessages.size(); i++) {
        // Each entry must contain '|'. Text before the first bar is the sender and text after it
        // is the subject, so "a@b|Hi" gives "От: a@b" and "Тема: Hi". Both rows share id i.
        String entry = (String) MailAgent.pendingMessages.elementAt(i);
        int bar = entry.indexOf('|');
        mailScreen.addMessageItem(ChatCanvas.colorBlue, "От: ", entry.substring(0, bar), i);
        mailScreen.addMessageItem(ChatCanvas.colorBlue, "Тема: ", entry.substring(bar + 1)
            + "\n", i);
      }
      MailAgent.pendingMessages.removeAllElements();
    }
    mailScreen.show();
  }

  /**
   * mode 0 builds the three-item menu. Its row ids 3, 2 and 1 are passed back into showLists as
   * the mode. Mode 1 lists all entries of Roster.allItems. Mode 2 lists contacts with
   * contactFlags bit 4, and mode 3 lists those with bit 8. Row ids are the vector indexes, which the
   * Delete handler uses to find the contact.
   */
  public static void showLists(int mode) {
    JAgent.lightControl.setLevel(255);
    listMode = mode;
    listsScreen = new ChatCanvas("Списки", false);
    switch (mode) {
    case 0:
      listsScreen.setFireCommand(selectCommand);
      listsScreen.addItemWithText(28, "Я всегда видим...", 3);
      listsScreen.addItemWithText(29, "Я всегда невидим...", 2);
      listsScreen.addItemWithText(25, "Игнорировать...", 1);
      break;
    case 1: {
      Contact contact;
      listsScreen.setFireCommand(deleteCommand);
      int index = 0;
      try {
        // An exception while reading the vector ends the loop silently, keeping the rows already
        // added.
        for (; index < Roster.allItems.size(); index++) {
          contact = (Contact) Roster.allItems.elementAt(index);
          listsScreen.addItemDefault(contact.title, index);
        }
      } catch (Exception e1) {
      }
      break;
    }
    case 2: {
      listsScreen.setFireCommand(deleteCommand);
      int index = 0;
      try {
        for (; index < Roster.items.size(); index++) {
          Contact contact = (Contact) Roster.items.elementAt(index);
          if ((contact.contactFlags & 4) != 0) {
            listsScreen.addItemDefault(contact.title, index);
          }
        }
      } catch (Exception e1) {
      }
      break;
    }
    case 3: {
      listsScreen.setFireCommand(deleteCommand);
      int index = 0;
      try {
        for (; index < Roster.items.size(); index++) {
          Contact contact = (Contact) Roster.items.elementAt(index);
          if ((contact.contactFlags & 8) != 0) {
            listsScreen.addItemDefault(contact.title, index);
          }
        }
      } catch (Exception e1) {
      }
      break;
    }
    }
    listsScreen.setCommandListener(new Navigator());
    listsScreen.setClearCommand(backCommand);
    listsScreen.show();
  }

  public static void showSettings() {
    // Cached like the main menu. commandAction nulls it on Back so the next call builds it again.
    if (settingsMenu == null) {
      settingsMenu = new ChatCanvas("Настройки", false);
      settingsMenu.addItemWithText(12, "Учетная запись", 0);
      settingsMenu.addItemWithText(13, "Подключение", 1);
      settingsMenu.addItemWithText(14, "Интерфейс", 2);
      settingsMenu.addItemWithText(15, "Горяч.клавиши", 3);
      settingsMenu.addItemWithText(16, "Оповещение", 4);
      settingsMenu.addItemWithText(17, "Стоимость", 5);
      settingsMenu.setCommandListener(new Navigator());
      settingsMenu.setClearCommand(backCommand);
      settingsMenu.setFireCommand(selectCommand);
    }
    settingsMenu.show();
  }

  /**
   * Builds the action menu for selectedContact, which must be non-null. Rows appear only when they
   * apply, but every row keeps a fixed id, so the switch in commandAction works whichever rows are
   * shown. Group 102 hides message, profile and history. Group 103 adds "Добавить". Groups up to 20
   * get move, rename and the visibility rows.
   */
  public static synchronized void showContactActions() {
    JAgent.lightControl.setLevel(255);
    contactActions = new ChatCanvas(selectedContact.title, false);
    if (selectedContact.group != 102) {
      contactActions.addItemWithText(35, "Сообщение", 0);
    }
    if (selectedContact.phones.length() != 0) {
      contactActions.addItemWithText(37, "СМС", 1);
    }
    // Flag 0x1000000 offers "Авторизовать". Choosing it (id 2) subtracts the same value from
    // flags, so the row disappears the next time this menu is built.
    if ((selectedContact.flags & 0x1000000) != 0) {
      contactActions.addItemWithText(32, "Авторизовать", 2);
    }
    if ((selectedContact.flags & 1) != 0) {
      contactActions.addItemWithText(31, "Запрос авторизации", 3);
    }
    if (selectedContact.group != 102) {
      contactActions.addItemWithText(26, "Анкета", 4);
    }
    if (selectedContact.group == 103) {
      contactActions.addItemWithText(28, "Добавить", 9);
    }
    if (selectedContact.group != 102) {
      contactActions.addItemWithText(21, "История", 5);
    }
    if (selectedContact.group <= 20) {
      contactActions.addItemWithText(39, "Переместить", 6);
      contactActions.addItemWithText(27, "Переименовать", 7);
    }
    if (selectedContact.group != 103) {
      contactActions.addItemWithText(29, "Удалить", 8);
    }
    if (selectedContact.group <= 20) {
      // Icon 46 marks a visibility list the contact already belongs to (bit 8 for always visible,
      // bit 4 for always invisible), and 45 marks one it does not.
      contactActions.addItemWithText((selectedContact.contactFlags & 8) != 0 ? 46 : 45,
          "Я всегда видим для...", 10);
      contactActions.addItemWithText((selectedContact.contactFlags & 4) != 0 ? 46 : 45,
          "Я всегда невидим для...", 11);
      // The ignore row is offered only while contactFlags bit 16 is clear.
      if ((selectedContact.contactFlags & 16) == 0) {
        contactActions.addItemWithText(25, "Игнорировать", 12);
      }
    }
    contactActions.setClearCommand(backCommand);
    contactActions.setFireCommand(selectCommand);
    contactActions.setCommandListener(new Navigator());
    contactActions.show();
  }

  /**
   * Requires selectedGroup. commandAction opens this only for groups whose level is below 20. Row
   * ids 0 to 4 are handled under groupScreen in commandAction.
   */
  public static void showGroupActions() {
    JAgent.lightControl.setLevel(255);
    groupScreen = new ChatCanvas("Группа: " + selectedGroup.name, false);
    groupScreen.setCommandListener(new Navigator());
    groupScreen.setClearCommand(backCommand);
    groupScreen.setFireCommand(okCommand);
    groupScreen.addItemWithText(28, "Добавить контакт", 0);
    groupScreen.addItemWithText(38, "Добавить телефонный", 4);
    groupScreen.addItemWithText(40, "Добавить", 1);
    groupScreen.addItemWithText(41, "Переименовать", 2);
    groupScreen.addItemWithText(42, "Удалить", 3);
    groupScreen.show();
  }

  /**
   * Shows selectedContact's conversation on a canvas built once and reused for every contact. The
   * canvas takes the contact's messages Vector itself rather than a copy. Viewing clears the
   * contact's unread flag, which removes icon 36 and lets history clearing touch the contact
   * again. keepStack moves the selection with selectItem(-2), the same call the "В конец списка"
   * key action makes.
   */
  public static synchronized void showMessage(boolean keepStack) {
    if (messageScreen == null) {
      messageScreen = new ChatCanvas(selectedContact.title, Settings.getBoolean(32, false));
      messageScreen.currentIcon = ChatCanvas.smilesStrip;
    }
    // The canvas is paused before its title, items and commands are replaced, then relaid out and
    // activated at the end.
    messageScreen.pause();
    selectedContact.unread = false;
    messageScreen.setTitleText(selectedContact.title + " (" + selectedContact.count + ")", getContactIcon(selectedContact));
    messageScreen.items = selectedContact.messages;
    messageScreen.setSelectionMode(1);
    messageScreen.setCommandListener(new Navigator());
    messageScreen.setClearCommand(backCommand);
    messageScreen.setFireCommand(replyCommand);
    messageScreen.addCommand(menuCommand);
    messageScreen.addCommand(copyCommand);
    messageScreen.addCommand(clearCommand);
    messageScreen.setCycleAllowed(false);
    messageScreen.layoutItems(false);
    messageScreen.resume();
    messageScreen.showWithReason(1);
    if (keepStack) {
      messageScreen.selectItem(-2);
    }
  }

  public static void showAbout() {
    Runtime runtime = Runtime.getRuntime();
    // Collecting garbage first makes the free-memory figure include memory that was only waiting
    // to be reclaimed. The >> 10 shift converts bytes to Kb, so 1048576 bytes gives 1024.
    runtime.gc();
    int freeKb = (int) (runtime.freeMemory() >> 10);
    int totalKb = (int) (runtime.totalMemory() >> 10);
    aboutScreen = new ChatCanvas("О программе", false);
    aboutScreen.addMessage("Версия ", JAgent.version, 1);
    aboutScreen.addMessage("Авторы: ", "Developer (developer@agent-site.example)", 2);
    aboutScreen.addMessage("Графика: ", "Designer", 3);
    aboutScreen.addMessage("Спасибо: ", "Helper One, Helper Two, Helper Three, Helper Four", 4);
    aboutScreen.addMessage("Офф.сайт: ", "http://agent-site.example", 5);
    String system = "None";
    // Maps the platform id to a display name, and ids without a case keep "None". The SonyEricsson
    // flag checked next overrides whatever the id gave.
    switch (JAgent.lightControl.getPlatformId()) {
    case 1:
      system = "Siemens";
      break;
    case 2:
      system = "Nokia";
      break;
    case 3:
      system = "Motorola";
      break;
    case 5:
      system = "Samsung";
      break;
    case 6:
      system = "LG";
      break;
    case 7:
      system = "MIDP2";
      break;
    }
    if (JAgent.ericssonPlatform) {
      system = "SonyEricsson";
    }
    aboutScreen.addMessage("Система: ", system, 6);
    aboutScreen.addMessage("Всего ", "" + totalKb + " Кб.", 7);
    aboutScreen.addMessage("Свободно ", "" + freeKb + " Кб.", 8);
    aboutScreen.setCommandListener(new Navigator());
    aboutScreen.setClearCommand(backCommand);
    aboutScreen.setFireCommand(backCommand);
    aboutScreen.setCycleAllowed(false);
    aboutScreen.setSelectionMode(-1);
    aboutScreen.addCommand(updateCommand);
    aboutScreen.show();
  }

  /**
   * Row ids 1 to 3 are the status codes passed to ChatActions.setStatus. commandAction skips the
   * call when the chosen id equals MailAgent.loginCode.
   */
  public static void showStatusMenu() {
    statusScreen = new ChatCanvas("Сменить статус", false);
    statusScreen.addItemWithText(1, "Подключен", 1);
    statusScreen.addItemWithText(2, "Отошел", 2);
    statusScreen.addItemWithText(3, "Невидим", 3);
    statusScreen.setClearCommand(backCommand);
    statusScreen.setFireCommand(selectCommand);
    statusScreen.setCommandListener(new Navigator());
    statusScreen.show();
  }

  /**
   * Builds a read-only report of session and total traffic. Kb values use integer division, so
   * 5000 bytes shows as 4 Kb. calcCharges(true) gives the session charges and calcCharges(false)
   * the totals. Element 0 of each array goes with the first byte figure and element 1 with the
   * second.
   */
  public static void showTraffic() {
    trafficScreen = new ChatCanvas("Трафик", false);
    int sessionReceived = TrafficStats.sessionBytesReceived;
    int sessionSent = TrafficStats.sessionBytesSent;
    int totalSent = TrafficStats.totalBytesSent;
    int totalReceived = TrafficStats.totalBytesReceived;
    trafficScreen.addMessage("Сессия с ", TrafficStats.statsPeriodLabel, 1);
    int[] sessionCharges = TrafficStats.calcCharges(true);
    trafficScreen.addMessage("Передано:", "\n" + sessionSent / 1024 + " Кб (" + sessionSent
        + " байт) " + TrafficStats.formatAmount(sessionCharges[0]) + " руб.", 2);
    trafficScreen.addMessage("Принято:", "\n" + sessionReceived / 1024 + " Кб (" + sessionReceived
        + " байт) " + TrafficStats.formatAmount(sessionCharges[1]) + " руб.", 3);
    trafficScreen.addMessage("Всего с ", TrafficStats.statsStartDate, 4);
    int[] totalCharges = TrafficStats.calcCharges(false);
    trafficScreen.addMessage("Передано:", "\n" + totalSent / 1024 + " Кб (" + totalSent
        + " байт) " + TrafficStats.formatAmount(totalCharges[0]) + " руб.", 5);
    trafficScreen.addMessage("Принято:", "\n" + totalReceived / 1024 + " Кб (" + totalReceived
        + " байт) " + TrafficStats.formatAmount(totalCharges[1]) + " руб.", 6);
    trafficScreen.setClearCommand(backCommand);
    trafficScreen.setFireCommand(backCommand);
    trafficScreen.setSelectionMode(-1);
    trafficScreen.setCycleAllowed(false);
    trafficScreen.setCommandListener(new Navigator());
    trafficScreen.show();
  }

  /**
   * Single dispatcher for every screen this class creates. The source is found by reference
   * equality with the static screen fields, and each branch returns or falls through to the end,
   * so at most one branch runs. MultiME gets the first look, and when it reports the command
   * handled nothing else runs.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (MultiME.previewCommandAction(this, command, displayable)) {
      return;
    }
    if (displayable == mainMenu) {
      if (command == backCommand && MailAgent.isOnline()) {
        showContactList(false);
      } else if (command.getCommandType() == 7) {
        JAgent.shutdown();
      } else if (command.getCommandType() == 4) {
        switch (mainMenu.getSelectedId()) {
        case 0:
          StatusCanvas.lock();
          break;
        case 1:
          MailAgent.disconnect();
          showMainMenu();
          break;
        case 2:
          showStatusMenu();
          break;
        case 3:
          ContactSearch.showSearchForm();
          break;
        case 4:
          MailAgent.connect();
          break;
        case 5:
          showSettings();
          break;
        case 6:
          showTraffic();
          break;
        case 7:
          showAbout();
          break;
        case 8:
          JAgent.shutdown();
          break;
        case 9:
          Roster.showAddContact();
          break;
        case 10:
          // The offline "Контакт-лист" entry does nothing while the store holds no contacts.
          if (Roster.items.size() > 0) {
            showContactList(false);
          }
          break;
        case 11:
          JAgent.refreshDisplay(true);
          break;
        }
      }
      return;
    }
    if (displayable == contactList) {
      if (command == menuCommand) {
        JAgent.lightControl.setLevel(255);
        showMainMenu();
        // The reference is dropped only after the main menu is shown, so the next visit rebuilds
        // the list from scratch.
        contactList = null;
      } else if (command == selectCommand) {
        // A non-negative id is a contact index. A negative id is a group row, which is mapped back
        // with -id-1 and has its visible flag toggled to collapse or expand it.
        if (contactList.getSelectedId() >= 0) {
          JAgent.lightControl.setLevel(255);
          selectedContact = Roster.get(contactList.getSelectedId());
          if (selectedContact == null) {
            return;
          }
          // With setting 42 on, an empty conversation is first filled from stored history. A
          // contact with no history after that goes straight to writing: an SMS form when its
          // contact string has no '@', otherwise the message text box.
          if (selectedContact.count == 0 && Settings.getBoolean(42, false)) {
            selectedContact.loadHistory();
          }
          if (selectedContact.count != 0) {
            showMessage(true);
          } else {
            messageFlags = 0;
            if (selectedContact.email.indexOf('@') < 0) {
              showSmsForm(true);
            } else {
              showTextBox(null);
            }
          }
        } else {
          Group group = Roster.groupAt(-contactList.getSelectedId() - 1);
          group.visible = !group.visible;
          showContactList(false);
        }
      } else if (command == smsCommand) {
        JAgent.lightControl.setLevel(255);
        showSmsForm(false);
      } else if (command == mailsCommand) {
        showMails();
      } else if (command == contactCommand) {
        selectedContact = Roster.get(contactList.getSelectedId());
        showContactActions();
      } else if (command == groupCommand) {
        selectedGroup = Roster.groupAt(-contactList.getSelectedId() - 1);
        // Group actions open only for groups whose level is below 20. Other groups ignore the
        // command.
        if (selectedGroup.level < 20) {
          showGroupActions();
        }
      } else if (command == listsCommand) {
        showLists(0);
      }
      return;
    }
    if (displayable == settingsMenu) {
      if (command == backCommand) {
        showMainMenu();
        settingsMenu = null;
      } else {
        switch (settingsMenu.getSelectedId()) {
        case 0:
          AccountsManager.open();
          break;
        case 1:
          showConnectionSettings();
          break;
        case 2:
          showInterfaceSettings();
          break;
        case 3:
          showKeysMenu(-1);
          break;
        case 4:
          showNotificationSettings();
          break;
        case 5:
          showCostSettings();
          break;
        }
      }
      return;
    }
    if (displayable == settingsForm) {
      // Only Save writes anything. Any other command falls through to the reset of settingsForm
      // and the return to the settings menu.
      if (command == saveCommand) {
        boolean[] flags = null;
        // Each case reads items back by their position in the form built for that type. Adding or
        // moving a field therefore means changing both the show method and the matching case.
        switch (settingsFormType) {
        case 1:
          Settings.setInt(24, ((ChoiceGroup) settingsForm.get(0)).getSelectedIndex());
          Settings.setString(21, ((TextField) settingsForm.get(1)).getString());
          Settings.setString(22, ((TextField) settingsForm.get(2)).getString());
          flags = new boolean[1];
          ((ChoiceGroup) settingsForm.get(3)).getSelectedFlags(flags);
          Settings.setBoolean(23, flags[0]);
          break;
        case 2:
          // One array is reused for every MULTIPLE group on the interface form. getSelectedFlags
          // needs an array at least as long as the group, so it must match the five-item chat
          // group, and for shorter groups only the leading entries are read.
          flags = new boolean[5];
          ((ChoiceGroup) settingsForm.get(0)).getSelectedFlags(flags);
          Settings.setBoolean(31, flags[0]);
          Settings.setBoolean(32, flags[1]);
          Settings.setBoolean(37, flags[2]);
          Settings.setBoolean(46, flags[3]);
          // Some settings are also pushed into live statics at once, so they take effect without a
          // restart: hidden commands, scrolling, wrap-around, smilies and the backlight timeout.
          ChatCanvas.commandsHidden = flags[3];
          ChatCanvas.scrollEnabled = Settings.getBoolean(37, true);
          ((ChoiceGroup) settingsForm.get(1)).getSelectedFlags(flags);
          Settings.setBoolean(33, flags[0]);
          Settings.setBoolean(34, flags[1]);
          Settings.setBoolean(36, flags[2]);
          Settings.setInt(35, ((ChoiceGroup) settingsForm.get(2)).getSelectedIndex());
          Settings.setInt(38, readNumber(settingsForm.get(3), 5));
          ((ChoiceGroup) settingsForm.get(4)).getSelectedFlags(flags);
          Settings.setBoolean(39, flags[0]);
          LightControl lightControl = JAgent.lightControl;
          // The backlight field is entered in seconds and kept in milliseconds: 5 becomes 5000.
          lightControl.timeoutMs = Settings.getInt(38, 5) * 1000;
          ((ChoiceGroup) settingsForm.get(5)).getSelectedFlags(flags);
          Settings.setBoolean(40, flags[0]);
          Settings.setBoolean(45, flags[1]);
          ChatCanvas.wrapAround = flags[1];
          Settings.setBoolean(41, flags[2]);
          Settings.setBoolean(42, flags[3]);
          Settings.setBoolean(43, flags[4]);
          ChatCanvas.setSmiliesEnabled(Settings.getBoolean(41, false));
          Settings.setInt(44, readNumber(settingsForm.get(6), 6));
          ((ChoiceGroup) settingsForm.get(7)).getSelectedFlags(flags);
          Settings.setBoolean(102, flags[0]);
          Settings.setBoolean(100, flags[1]);
          Settings.setBoolean(104, flags[2]);
          Settings.setInt(103, readNumber(settingsForm.get(8), 0));
          Settings.setString(101, ((TextField) settingsForm.get(9)).getString());
          // The sort order (setting 35) may have changed, so the store is re-sorted before the
          // list is next drawn.
          Roster.sort();
          break;
        case 4:
          Settings.setInt(51, ((ChoiceGroup) settingsForm.get(0)).getSelectedIndex());
          Settings.setInt(52, ((Gauge) settingsForm.get(1)).getValue());
          Settings.setString(57, ((TextField) settingsForm.get(2)).getString());
          Settings.setInt(56, ((ChoiceGroup) settingsForm.get(3)).getSelectedIndex());
          Settings.setInt(54, ((ChoiceGroup) settingsForm.get(4)).getSelectedIndex());
          Settings.setInt(55, ((Gauge) settingsForm.get(5)).getValue());
          Settings.setString(58, ((TextField) settingsForm.get(6)).getString());
          Settings.setInt(59, ((ChoiceGroup) settingsForm.get(7)).getSelectedIndex());
          Settings.setInt(60, ((Gauge) settingsForm.get(8)).getValue());
          Settings.setString(61, ((TextField) settingsForm.get(9)).getString());
          break;
        case 5:
          // The cost fields hold formatted amounts, so parseAmount turns them back into the stored
          // integer form that formatAmount read them from.
          Settings.setInt(90, TrafficStats.parseAmount(((TextField) settingsForm.get(0))
              .getString()));
          Settings.setInt(91, TrafficStats.parseAmount(((TextField) settingsForm.get(1))
              .getString()));
          Settings.setString(92, ((TextField) settingsForm.get(2)).getString());
          flags = new boolean[1];
          ((ChoiceGroup) settingsForm.get(3)).getSelectedFlags(flags);
          Settings.setBoolean(93, flags[0]);
          break;
        }
        Settings.saveConfig();
      }
      // Cleared on both Save and Back, so the next settings form is built fresh.
      settingsForm = null;
      showSettings();
      return;
    }
    if (displayable == contactActions) {
      if (command == backCommand) {
        // The list is shown before the reference is cleared, and the list rebuild also resets
        // selectedContact.
        showContactList(false);
        contactActions = null;
        return;
      } else if (command == selectCommand) {
        switch (contactActions.getSelectedId()) {
        case 0:
          showTextBox(null);
          break;
        case 1:
          showSmsForm(true);
          break;
        case 2:
          ChatActions.authorize();
          selectedContact.flags -= 0x1000000;
          break;
        case 3:
          ChatActions.sendMessage(selectedContact, ChatActions.authRequestText(),
              12, false);
          break;
        case 4:
          ContactSearch.sendAddressRequest(selectedContact.email);
          break;
        case 5:
          new ChoiceForm(0, JAgent.display, new Navigator(), "История", clearOptions,
              null, 0);
          break;
        case 6:
          Roster.showMoveContact();
          break;
        case 7:
          new InputForm(2, JAgent.display, new Roster(), "Переименование",
              selectedContact.title, 2, true);
          break;
        case 8:
          InputForm.show(1, JAgent.display, new Roster(), "Удаление",
              "Вы действительно хотите удалить контакт: " + selectedContact.title, 2);
          break;
        case 9:
          Roster.addContact(selectedContact.email, selectedContact.title);
          break;
        case 10:
          ChatActions.setFlag(8);
          break;
        case 11:
          ChatActions.setFlag(4);
          break;
        case 12:
          ChatActions.setFlag(16);
          break;
        }
      }
      return;
    }
    if (displayable == messageTextBox) {
      // Any command from the text box ends the pending idle timer, whether the text is sent,
      // pasted into or abandoned.
      if (idleTimer != null) {
        idleTimer.cancel();
      }
      if (command == backCommand) {
        // Leaving without sending keeps the typed text in the clipboard, where Paste can restore
        // it later.
        if (messageTextBox.getString().length() > 0) {
          clipboardText = messageTextBox.getString();
        }
        if (selectedContact.count > 0) {
          showMessage(true);
        } else {
          showContactList(false);
        }
      } else if (command == replyCommand) {
        // The message goes out with the current messageFlags, which is then reset so the next
        // message starts from 0.
        ChatActions.sendMessage(selectedContact, messageTextBox.getString(),
            messageFlags, false);
        messageFlags = 0;
        showMessage(true);
      } else if (command == pasteCommand) {
        if (clipboardText != null) {
          messageTextBox.insert(clipboardText, messageTextBox.size());
        }
      } else if (command == emotionsCommand) {
        showEmotions();
      }
      return;
    }
    if (displayable == smsForm) {
      if (command == backCommand) {
        showContactList(false);
      } else if (command == replyCommand) {
        // The branch matches the two layouts showSmsForm builds. With a selected contact, item 0
        // is a ChoiceGroup of that contact's numbers. Without one, item 0 is a free number field.
        if (selectedContact != null) {
          ChoiceGroup group = (ChoiceGroup) smsForm.get(0);
          ChatActions.sendSms(selectedContact, group.getString(group.getSelectedIndex()),
              ((TextField) smsForm.get(1)).getString());
          showMessage(true);
        } else {
          String number = ((TextField) smsForm.get(0)).getString();
          // normalise the number to the international form without a leading '+'
          if (number.startsWith("+")) {
            number = number.substring(1);
          } else if (number.startsWith("8")) {
            number = '7' + number.substring(1);
          }
          ChatActions.sendSms(null, number, ((TextField) smsForm.get(1)).getString());
          showContactList(false);
        }
        // Cleared only after a send. Translit and the phone-book command keep the same form on
        // screen.
        smsForm = null;
      } else if (command == translitCommand) {
        TextField field = (TextField) smsForm.get(1);
        field.setString(ChatActions.transliterate(field.getString()));
      } else if (command == helpCommand) {
        PhoneBookLookup.showLookup();
      }
      return;
    }
    if (displayable == messageScreen) {
      // Copy takes the text of the selected message and stays on this screen. It returns before
      // the backlight call that every other command makes.
      if (command == copyCommand) {
        if (messageScreen.items.size() > 0) {
          clipboardText = selectedContact.getMessageText(messageScreen.getSelectedId());
        }
        return;
      }
      JAgent.lightControl.setLevel(255);
      if (command == replyCommand) {
        showTextBox(null);
      } else if (command == backCommand) {
        showContactList(false);
      } else if (command == menuCommand) {
        showContactActions();
      } else if (command == clearCommand) {
        new ChoiceForm(1, JAgent.display, new Navigator(), "Очистить чат", historyOptions, null, 0);
      }
      return;
    }
    if (displayable == aboutScreen) {
      if (command == updateCommand) {
        // Asks the platform to open the update descriptor address, and a failing request is
        // ignored. The main menu is shown afterwards whichever command was used.
        try {
          ((FakeMIDlet) JAgent.instance).platformRequest("http://agent-site.example/JMailAgent.jad");
        } catch (Exception e) {
        }
      }
      showMainMenu();
      aboutScreen = null;
    } else if (displayable == statusScreen) {
      // The menu is shown first, then a different status is sent. Choosing the current status
      // sends nothing.
      showMainMenu();
      if (command == selectCommand) {
        int statusId = statusScreen.getSelectedId();
        if (statusId != MailAgent.loginCode) {
          ChatActions.setStatus(statusId);
        }
      }
    } else if (displayable == trafficScreen) {
      trafficScreen = null;
      showMainMenu();
    } else if (displayable == mailScreen) {
      showContactList(false);
      mailScreen = null;
    } else if (displayable == groupScreen) {
      // Back and OK are checked separately. OK runs the chosen group action, and groupScreen is
      // cleared either way.
      if (command == backCommand) {
        showContactList(false);
      }
      if (command == okCommand) {
        switch (groupScreen.getSelectedId()) {
        case 0:
          Roster.showAddContact();
          break;
        case 1:
          new InputForm(3, JAgent.display, new Roster(), "Добавить группу",
              "Новая группа", 2, true);
          break;
        case 2:
          new InputForm(4, JAgent.display, new Roster(), "Переименовать группу",
              selectedGroup.name, 2, true);
          break;
        case 3:
          InputForm.show(4, JAgent.display, new Roster(), "Удалить группу",
              "Вы действительно хотите удалить группу: " + selectedGroup.name, 2);
          break;
        case 4:
          Roster.showAddPhoneContact();
          break;
        }
      }
      groupScreen = null;
    } else if (displayable == listsScreen) {
      if (command == backCommand) {
        // From the list-type menu, Back returns to the contact list. From a list of contacts, Back
        // returns to the list-type menu.
        if (listMode == LIST_MODE_MENU) {
          showContactList(false);
          listsScreen = null;
        } else {
          showLists(0);
        }
      } else if (command == selectCommand) {
        showLists(listsScreen.getSelectedId());
      } else {
        // Delete looks up the contact by the row id. In mode 1 that is an index into allItems and
        // in the other modes an index into the store, and the contact is then passed to
        // setFlag(0). A bad index is caught and printed.
        int listIndex = listsScreen.getSelectedId();
        try {
          switch (listMode) {
          case 1:
            selectedContact = (Contact) Roster.allItems.elementAt(listIndex);
            break;
          case 2:
            selectedContact = Roster.get(listIndex);
            break;
          case 3:
            selectedContact = Roster.get(listIndex);
            break;
          }
          ChatActions.setFlag(0);
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    } else if (displayable == keysMenu) {
      // The key menu has two levels. In the key list (keyIndex below 0), Back saves the key map
      // and leaves. In the action list, Back returns to the key list without changing anything.
      if (command == backCommand) {
        if (keyIndex < 0) {
          ChatCanvas.saveKeys();
          showSettings();
          keysMenu = null;
        } else {
          keyIndex = -1;
          showKeysMenu(keyIndex);
        }
      } else if (command == selectCommand) {
        if (keyIndex < 0) {
          keyIndex = keysMenu.getSelectedId();
          showKeysMenu(keyIndex);
        } else {
          // Example: choosing the "#" slot (2), then "Статус" (10), stores keyCodes[2] = 10, so
          // that key later toggles the status through handleKeyAction.
          ChatCanvas.keyCodes[keyIndex] = keysMenu.getSelectedId();
          keyIndex = -1;
          showKeysMenu(keyIndex);
        }
      }
    } else if (displayable == emotionsMenu) {
      if (command == selectCommand) {
        // Inserts the chosen smiley code, with a space on each side, at the end of the message.
        // The text box comes back whether or not a smiley was picked.
        messageTextBox.insert(" " + ChatCanvas.smileCodes[emotionsMenu.getSelectedId()] + " ",
            messageTextBox.size());
      }
      JAgent.display.setCurrent(messageTextBox);
      emotionsMenu = null;
    }
  }

  /**
   * Shows a modal alarm alert over the current screen. Alert timeout -2 is Alert.FOREVER, so it
   * stays until dismissed.
   */
  public static void showAlert(final String title, final String text) {
    // Shown after the screen changes already asked for, so that none of them replaces the alert.
    JAgent.display.callSerially(new Runnable() {
      public void run() {
        showAlertNow(title, text);
      }
    });
  }

  private static void showAlertNow(String title, String text) {
    Displayable current = JAgent.display.getCurrent();
    // A status canvas or another alert is not returned to after the alert. The main menu is used
    // instead, since MIDP does not accept an Alert as the next screen.
    if (current instanceof StatusCanvas || current instanceof Alert) {
      current = mainMenu;
    }
    Alert alert = new Alert(title, text, null, AlertType.ALARM);
    alert.setTimeout(-2);
    JAgent.display.setCurrent(alert, current);
    JAgent.lightControl.setLevel(255);
  }

  private void showTextBox(String text) {
    // The text box opens only for contacts other than "phone"; those are reached through the SMS
    // form instead.
    if (!selectedContact.email.equals("phone")) {
      // With setting 43 on, a TimerAction(6) fires 10 s after the box opens unless a text-box
      // command cancels it first. The earlier timer is cancelled so only one is ever pending.
      if (Settings.getBoolean(43, false)) {
        if (idleTimer != null) {
          idleTimer.cancel();
        }
        idleTimer = new Timer();
        idleTimer.schedule(new TimerAction(TimerAction.TASK_TYPING), 10000);
      }
      // The message is limited to 600 characters and starts in sentence-capitalised input.
      messageTextBox = new TextBox("Для " + selectedContact.title, text, 600,
          TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
      messageTextBox.setCommandListener(new Navigator());
      messageTextBox.addCommand(replyCommand);
      messageTextBox.addCommand(emotionsCommand);
      messageTextBox.addCommand(pasteCommand);
      messageTextBox.addCommand(backCommand);
      JAgent.display.setCurrent(messageTextBox);
    }
  }

  private void showSmsForm(boolean fromContact) {
    // Without a contact, the form has a free number field of up to 20 characters and the
    // phone-book command. With a contact, the form offers a popup of that contact's numbers. The
    // text is limited to 160 characters in both layouts.
    if (!fromContact) {
      smsForm = new Form("Отправка СМС");
      smsForm.append(new TextField("Номер", new String(), 20, TextField.PHONENUMBER));
      smsForm.append(new TextField("Текст", "", 160, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE));
      smsForm.setCommandListener(new Navigator());
      smsForm.addCommand(replyCommand);
      smsForm.addCommand(translitCommand);
      smsForm.addCommand(helpCommand);
      smsForm.addCommand(backCommand);
      JAgent.display.setCurrent(smsForm);
    } else if (selectedContact.email.equals("phone") || selectedContact.phones.length() > 0) {
      // phone numbers are stored comma-separated
      String phones = selectedContact.phones;
      Vector vector = new Vector();
      int start = 0;
      int comma;
      // Splits the comma-separated phones string: "111,222" gives "111" and "222". The search
      // stops at a comma in position 0, since indexOf must return a value above 0 to continue. The
      // last piece is always added, so one number yields a single entry.
      while ((comma = phones.indexOf(',', start)) > 0) {
        vector.addElement(phones.substring(start, comma));
        start = comma + 1;
      }
      vector.addElement(phones.substring(start));
      String[] numbers = new String[vector.size()];
      for (int k = 0; k < vector.size(); k++) {
        numbers[k] = (String) vector.elementAt(k);
      }
      smsForm = new Form("СМС для " + selectedContact.title);
      smsForm.append(new ChoiceGroup("Номер", ChoiceGroup.POPUP, numbers, null));
      smsForm.append(new TextField("Текст", "", 160, TextField.ANY | TextField.INITIAL_CAPS_SENTENCE));
      smsForm.setCommandListener(new Navigator());
      smsForm.addCommand(backCommand);
      smsForm.addCommand(replyCommand);
      smsForm.addCommand(translitCommand);
      JAgent.display.setCurrent(smsForm);
    }
  }

  /**
   * Item order is connection type, port, host, then the auto-connect group. The save case for type
   * 1 reads them back in exactly that order.
   */
  private static void showConnectionSettings() {
    settingsForm = new Form("Подключение");
    ChoiceGroup group = new ChoiceGroup("Тип соединения", ChoiceGroup.EXCLUSIVE);
    group.append("Socket", null);
    group.setSelectedIndex(Settings.getInt(24, 0), true);
    settingsForm.append(group);
    settingsForm.append(new TextField("Порт запроса", Settings.getString(21, "2042"), 5,
        TextField.NUMERIC));
    settingsForm.append(new TextField("IP запроса", Settings.getString(22, "mrim.mail.ru"),
        20, TextField.URL));
    ChoiceGroup group1 = new ChoiceGroup("Разное", ChoiceGroup.MULTIPLE);
    group1.append("Автоподключение", null);
    group1.setSelectedIndex(0, Settings.getBoolean(23, false));
    settingsForm.append(group1);
    settingsForm.setCommandListener(new Navigator());
    settingsForm.addCommand(backCommand);
    settingsForm.addCommand(saveCommand);
    settingsFormType = 1;
    JAgent.display.setCurrent(settingsForm);
  }

  /** The number in a numeric field, or the default when the field is left empty. */
  private static int readNumber(Item field, int defaultValue) {
    String text = ((TextField) field).getString();
    return text.length() == 0 ? defaultValue : Integer.parseInt(text);
  }

  /**
   * Ten items in a fixed order: misc flags, contact-list flags, sort order, backlight seconds,
   * manual backlight, chat flags, kept-messages count, status flags, away minutes and auto-reply
   * text. The save case for type 2 reads indexes 0 to 9 in this order.
   */
  private static void showInterfaceSettings() {
    settingsForm = new Form("Интерфейс");
    ChoiceGroup group = new ChoiceGroup("Разное", ChoiceGroup.MULTIPLE);
    group.append("дата на заставке", null);
    group.append("во весь экран", null);
    group.append("высота по иконке", null);
    group.append("закрепить кнопки", null);
    group.setSelectedIndex(0, Settings.getBoolean(31, false));
    group.setSelectedIndex(1, Settings.getBoolean(32, false));
    group.setSelectedIndex(2, Settings.getBoolean(37, true));
    group.setSelectedIndex(3, Settings.getBoolean(46, false));
    settingsForm.append(group);
    ChoiceGroup group1 = new ChoiceGroup("Контакт-лист", ChoiceGroup.MULTIPLE);
    group1.append("группировать", null);
    group1.append("только подключенные", null);
    group1.append("только непустые группы", null);
    group1.setSelectedIndex(0, Settings.getBoolean(33, true));
    group1.setSelectedIndex(1, Settings.getBoolean(34, false));
    group1.setSelectedIndex(2, Settings.getBoolean(36, false));
    settingsForm.append(group1);
    ChoiceGroup group2 = new ChoiceGroup("Сортировать контакт-лист", ChoiceGroup.EXCLUSIVE);
    group2.append("по статусу", null);
    group2.append("по имени", null);
    group2.setSelectedIndex(Settings.getInt(35, 1), true);
    settingsForm.append(group2);
    settingsForm.append(new TextField("Время подсветки (в секундах)", Integer.toString(Settings
        .getInt(38, 5)), 5, TextField.NUMERIC));
    ChoiceGroup group3 = new ChoiceGroup("Ручная подсветка (клавиша *)", ChoiceGroup.MULTIPLE);
    group3.append("Да", null);
    group3.setSelectedIndex(0, Settings.getBoolean(39, false));
    settingsForm.append(group3);
    ChoiceGroup group4 = new ChoiceGroup("Чат", ChoiceGroup.MULTIPLE);
    group4.append("мелкий шрифт", null);
    group4.append("использовать шрифт телефона", null);
    group4.append("показывать смайлы", null);
    group4.append("заполнять из истории", null);
    group4.append("отправлять \"Вам пишут\"", null);
    group4.setSelectedIndex(0, Settings.getBoolean(40, false));
    group4.setSelectedIndex(1, Settings.getBoolean(45, true));
    group4.setSelectedIndex(2, Settings.getBoolean(41, false));
    group4.setSelectedIndex(3, Settings.getBoolean(42, false));
    group4.setSelectedIndex(4, Settings.getBoolean(43, false));
    settingsForm.append(group4);
    settingsForm.append(new TextField("Сохранять последние сообщения", Integer.toString(Settings
        .getInt(44, 6)), 5, TextField.NUMERIC));
    ChoiceGroup group5 = new ChoiceGroup("Статус", ChoiceGroup.MULTIPLE);
    group5.append("*отошел, при блокировке", null);
    group5.append("автоответчик, если отошел", null);
    group5.append("*восстанавливать статус", null);
    group5.setSelectedIndex(0, Settings.getBoolean(102, false));
    group5.setSelectedIndex(1, Settings.getBoolean(100, false));
    group5.setSelectedIndex(2, Settings.getBoolean(104, false));
    settingsForm.append(group5);
    settingsForm.append(new TextField("*\"Отошел\" через (мин)", Integer.toString(Settings
        .getInt(103, 0)), 5, TextField.NUMERIC));
    settingsForm.append(new TextField("Автоответчик", Settings.getString(101,
        DEFAULT_AUTOREPLY), 100, TextField.ANY));
    settingsForm.setCommandListener(new Navigator());
    settingsForm.addCommand(backCommand);
    settingsForm.addCommand(saveCommand);
    settingsFormType = 2;
    JAgent.display.setCurrent(settingsForm);
  }

  /**
   * Three blocks of sound type, volume gauge (0 to 10) and file name, for new messages, contact
   * connect and mail. The vibration group sits after the first block, which gives the ten
   * positions the save case for type 4 reads.
   */
  private static void showNotificationSettings() {
    settingsForm = new Form("Оповещение");
    ChoiceGroup group = new ChoiceGroup("Сообщения", ChoiceGroup.EXCLUSIVE);
    group.append("Нет", null);
    group.append("Гудок", null);
    group.append("Мелодия", null);
    group.setSelectedIndex(Settings.getInt(51, 0), true);
    settingsForm.append(group);
    Gauge gauge = new Gauge("Громкость", true, 10, Settings.getInt(52, 5));
    settingsForm.append(gauge);
    settingsForm.append(new TextField("Имя файла", Settings.getString(57, "message.wav"), 30,
        TextField.ANY));
    ChoiceGroup group1 = new ChoiceGroup("Вибрация", ChoiceGroup.EXCLUSIVE);
    group1.append("Нет", null);
    group1.append("Да", null);
    group1.append("Если блокирован", null);
    group1.setSelectedIndex(Settings.getInt(56, 0), true);
    settingsForm.append(group1);
    ChoiceGroup group2 = new ChoiceGroup("Подключение контакта", ChoiceGroup.EXCLUSIVE);
    group2.append("Нет", null);
    group2.append("Гудок", null);
    group2.append("Мелодия", null);
    group2.setSelectedIndex(Settings.getInt(54, 0), true);
    settingsForm.append(group2);
    Gauge gauge1 = new Gauge("Громкость", true, 10, Settings.getInt(55, 5));
    settingsForm.append(gauge1);
    settingsForm.append(new TextField("Имя файла", Settings.getString(58, "online.wav"), 30,
        TextField.ANY));
    ChoiceGroup group3 = new ChoiceGroup("Получение почты", ChoiceGroup.EXCLUSIVE);
    group3.append("Нет", null);
    group3.append("Гудок", null);
    group3.append("Мелодия", null);
    group3.setSelectedIndex(Settings.getInt(59, 0), true);
    settingsForm.append(group3);
    Gauge gauge2 = new Gauge("Громкость", true, 10, Settings.getInt(60, 5));
    settingsForm.append(gauge2);
    settingsForm.append(new TextField("Имя файла", Settings.getString(61, "message.wav"), 30,
        TextField.ANY));
    settingsForm.setCommandListener(new Navigator());
    settingsForm.addCommand(backCommand);
    settingsForm.addCommand(saveCommand);
    settingsFormType = 4;
    JAgent.display.setCurrent(settingsForm);
  }

  /**
   * Four items: packet cost, daily cost, packet size in Kb and the "Раздельно" flag. Amounts are
   * shown through formatAmount and read back with parseAmount.
   */
  private static void showCostSettings() {
    settingsForm = new Form("Стоимость");
    settingsForm.addCommand(backCommand);
    settingsForm.addCommand(saveCommand);
    settingsForm.append(new TextField("Стоимость пакета", TrafficStats.formatAmount(Settings
        .getInt(90, 5000000)), 5, TextField.DECIMAL));
    settingsForm.append(new TextField("*Стоимость в день", TrafficStats.formatAmount(Settings
        .getInt(91, 0)), 5, TextField.DECIMAL));
    settingsForm.append(new TextField("Длина пакета в Кб", String.valueOf(Settings
        .getInt(92, 50)), 2, TextField.DECIMAL));
    ChoiceGroup group = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
    group.append("Раздельно", null);
    group.setSelectedIndex(0, Settings.getBoolean(93, false));
    settingsForm.append(group);
    settingsForm.setCommandListener(new Navigator());
    settingsFormType = 5;
    JAgent.display.setCurrent(settingsForm);
  }

  static {
    actionNames = new String[] { "Нет", "Меню", "Контакт-лист", "Настройки",
        "Весь экран", "Перекл. отключенных", "Тихий режим", "Анкета", "Блокировка",
        "Группировать", "Статус", "В начало списка", "В конец списка", "Экран назад",
        "Экран вперед" };
  }

  /**
   * A non-negative index shows the list of all actions for that key slot and remembers the slot in
   * keyIndex. -1 shows the nine key slots with their current actions. Slot order is *, 0, #, 1, 3,
   * 7, 9, 4, 6, and keyCodes uses the same order.
   */
  private static void showKeysMenu(int index) {
    if (index >= 0) {
      keysMenu = new ChatCanvas("Действия", false);
      for (int i = 0; i < actionNames.length; i++) {
        keysMenu.addItemDefault(actionNames[i], i);
      }
      keyIndex = index;
    } else {
      keysMenu = new ChatCanvas("Клавиши", false);
      keysMenu.addItemDefault("*: " + actionNames[ChatCanvas.keyCodes[0]], 0);
      keysMenu.addItemDefault("0: " + actionNames[ChatCanvas.keyCodes[1]], 1);
      keysMenu.addItemDefault("#: " + actionNames[ChatCanvas.keyCodes[2]], 2);
      keysMenu.addItemDefault("1: " + actionNames[ChatCanvas.keyCodes[3]], 3);
      keysMenu.addItemDefault("3: " + actionNames[ChatCanvas.keyCodes[4]], 4);
      keysMenu.addItemDefault("7: " + actionNames[ChatCanvas.keyCodes[5]], 5);
      keysMenu.addItemDefault("9: " + actionNames[ChatCanvas.keyCodes[6]], 6);
      keysMenu.addItemDefault("4: " + actionNames[ChatCanvas.keyCodes[7]], 7);
      keysMenu.addItemDefault("6: " + actionNames[ChatCanvas.keyCodes[8]], 8);
      keyIndex = -1;
    }
    keysMenu.setCommandListener(new Navigator());
    keysMenu.setClearCommand(backCommand);
    keysMenu.setFireCommand(selectCommand);
    keysMenu.show();
  }

  /**
   * Runs the action assigned to key slot key. It casts the current screen to ChatCanvas, so it
   * must be called only while a ChatCanvas is displayed. Cases match the positions in actionNames,
   * and code 0 ("Нет") falls through and does nothing.
   */
  public static void handleKeyAction(int key) {
    ChatCanvas current = (ChatCanvas) JAgent.display.getCurrent();
    switch (ChatCanvas.keyCodes[key]) {
    case 1:
      showMainMenu();
      break;
    case 2:
      showContactList(false);
      break;
    case 3:
      showSettings();
      break;
    case 4: {
      // Toggles full-screen setting 32. It is applied at once to whatever Canvas is showing, then
      // repainted.
      Settings.setBoolean(32, !Settings.getBoolean(32, false));
      Displayable displayable = JAgent.display.getCurrent();
      if (displayable instanceof Canvas) {
        ((Canvas) displayable).setFullScreenMode(Settings.getBoolean(32, false));
        ((Canvas) displayable).repaint();
      }
      break;
    }
    case 5:
      Settings.setBoolean(34, !Settings.getBoolean(34, false));
      showContactList(false);
      break;
    case 6:
      quietMode = !quietMode;
      break;
    case 7:
      if (selectedContact != null) {
        ContactSearch.sendAddressRequest(selectedContact.email);
      }
      break;
    case 8:
      StatusCanvas.lock();
      break;
    case 9:
      Settings.setBoolean(33, !Settings.getBoolean(33, true));
      showContactList(false);
      break;
    case 10:
      // Switches between status 1 and 2. Any status other than 1, for example 3, goes to 1.
      if (MailAgent.loginCode != 1) {
        ChatActions.setStatus(1);
      } else {
        ChatActions.setStatus(2);
      }
      break;
    case 11:
      current.selectItem(0);
      break;
    case 12:
      current.selectItem(-2);
      break;
    case 13:
      current.selectItem(current.topIndex - 1);
      current.layoutItems(true);
      break;
    case 14:
      current.selectItem(current.topIndex + current.visibleCount);
      current.topIndex = current.visibleCount;
      current.layoutItems(false);
      break;
    }
  }

  private static  SmileyGrid emotionsMenu = null;

  /**
   * Builds a grid with one cell per smiley. The id of each cell is its column in the smiley strip,
   * which also indexes smileCodes when one is chosen.
   */
  private static void showEmotions() {
    emotionsMenu = new SmileyGrid("Эмоции");
    emotionsMenu.setCommandListener(new Navigator());
    emotionsMenu.setSelectionMode(0);
    emotionsMenu.setClearCommand(backCommand);
    emotionsMenu.setFireCommand(selectCommand);
    try {
      // the smiley strip holds square images side by side
      int columns = ChatCanvas.smilesStrip.getWidth() / ChatCanvas.smilesStrip.getHeight();
      for (int i = 0; i < columns; i++) {
        emotionsMenu.addItemWithText(i, null, i);
      }
    } catch (Exception e1) {
    }
    emotionsMenu.show();
  }

  /**
   * Handles ChoiceForm results, acting only on ACTION_OK. ChoiceForms are built here with first
   * arguments 0, 1 and 2, and kind takes the same values. Kind 0 opens the history-clearing choice
   * as kind 2. Kind 1 empties in-memory conversations and zeroes their count. Kind 2 calls
   * clearHistory. item picks this contact, all others, or everyone.
   */
  public void onChoice(int kind, int action, int item, String text) {
    if (kind == 0 && action == ChoiceForm.ACTION_OK) {
      new ChoiceForm(2, JAgent.display, new Navigator(), "Очистить историю", historyOptions, null, 0);
    } else if (kind == 1 && action == ChoiceForm.ACTION_OK) {
      switch (item) {
      case 0:
        // A contact with unread messages keeps its in-memory messages; a read one is emptied.
        synchronized (selectedContact) {
          if (!selectedContact.unread) {
            selectedContact.messages.removeAllElements();
            selectedContact.count = 0;
          }
        }
        break;
      case 1:
        // Bulk changes hold the store's items Vector lock for the whole pass over the contacts.
        synchronized (Roster.items) {
          for (int i = 0; i < Roster.size(); i++) {
            Contact contact = Roster.get(i);
            if (!contact.unread && contact != selectedContact) {
              contact.messages.removeAllElements();
              contact.count = 0;
            }
          }
        }
        break;
      case 2:
        synchronized (Roster.items) {
          for (int i = 0; i < Roster.size(); i++) {
            Contact contact = Roster.get(i);
            if (!contact.unread) {
              contact.messages.removeAllElements();
              contact.count = 0;
            }
          }
        }
        break;
      }
    } else if (kind == 2 && action == ChoiceForm.ACTION_OK) {
      switch (item) {
      case 0:
        synchronized (selectedContact) {
          // Unlike the bulk cases, the selected contact's history is cleared even when it is
          // unread.
          selectedContact.clearHistory();
        }
        break;
      case 1:
        synchronized (Roster.items) {
          for (int i = 0; i < Roster.size(); i++) {
            Contact contact = Roster.get(i);
            if (!contact.unread && contact != selectedContact) {
              contact.clearHistory();
            }
          }
        }
        break;
      case 2:
        synchronized (Roster.items) {
          for (int i = 0; i < Roster.size(); i++) {
            Contact contact = Roster.get(i);
            if (!contact.unread) {
              contact.clearHistory();
            }
          }
        }
        break;
      }
    }
  }

  /**
   * Restores every static field to the value its declaration or static block gives, including
   * fresh Command objects and actionNames. Afterwards the class is in the same state as just after
   * loading.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("agent.Navigator");
    mainMenu = null;
    settingsMenu = null;
    contactList = null;
    contactActions = null;
    messageScreen = null;
    aboutScreen = null;
    statusScreen = null;
    trafficScreen = null;
    mailScreen = null;
    groupScreen = null;
    listsScreen = null;
    selectedContact = null;
    selectedGroup = null;
    messageFlags = 0;
    login = "Агент@mail.ru";
    password = new String();
    loginHash = 0;
    historyPrefix = "H0_";
    clipboardText = null;
    lastUnreadCount = 0;
    exitCommand = new Command("Выход", Command.EXIT, 1);
    backCommand = new Command("Назад", Command.BACK, 1);
    menuCommand = new Command("Меню", Command.BACK, 1);
    selectCommand = new Command("Выбрать", Command.OK, 1);
    saveCommand = new Command("Сохранить", Command.OK, 1);
    replyCommand = new Command("Ответ", Command.OK, 1);
    deleteCommand = new Command("Удалить", Command.OK, 1);
    translitCommand = new Command("Транслит", Command.ITEM, 1);
    smsCommand = new Command("СМС", Command.ITEM, 1);
    helpCommand = new Command("Справочник", Command.ITEM, 1);
    mailsCommand = new Command("Письма", Command.ITEM, 1);
    groupCommand = new Command("Группа...", Command.ITEM, 1);
    contactCommand = new Command("Контакт...", Command.ITEM, 1);
    listsCommand = new Command("Списки...", Command.ITEM, 1);
    copyCommand = new Command("Копировать", Command.ITEM, 1);
    clearCommand = new Command("Очистить...", Command.ITEM, 1);
    pasteCommand = new Command("Вставить", Command.ITEM, 1);
    emotionsCommand = new Command("Эмоции", Command.ITEM, 1);
    addCommand = new Command("Добавить", Command.ITEM, 1);
    updateCommand = new Command("Обновить", Command.ITEM, 1);
    okCommand = new Command("OK", Command.OK, 1);
    listMode = 0;
    messageTextBox = null;
    smsForm = null;
    idleTimer = null;
    settingsForm = null;
    settingsFormType = -1;
    keysMenu = null;
    keyIndex = -1;
    actionNames = new String[] { "Нет", "Меню", "Контакт-лист", "Настройки",
        "Весь экран", "Перекл. отключенных", "Тихий режим", "Анкета", "Блокировка",
        "Группировать", "Статус", "В начало списка", "В конец списка", "Экран назад",
        "Экран вперед" };
    quietMode = false;
    emotionsMenu = null;
  }

  /**
   * Drops the references held by the static fields and zeroes the counters. The Command fields are
   * left null, so staticClinitSuperClone must rebuild them before any screen here is shown again.
   */
  public static void staticSuperCleaningRoutine() {
    mainMenu = null;
    settingsMenu = null;
    contactList = null;
    contactActions = null;
    messageScreen = null;
    aboutScreen = null;
    statusScreen = null;
    trafficScreen = null;
    mailScreen = null;
    groupScreen = null;
    listsScreen = null;
    selectedContact = null;
    selectedGroup = null;
    messageFlags = 0;
    login = null;
    password = null;
    loginHash = 0;
    historyPrefix = null;
    clipboardText = null;
    lastUnreadCount = 0;
    exitCommand = null;
    backCommand = null;
    menuCommand = null;
    selectCommand = null;
    saveCommand = null;
    replyCommand = null;
    deleteCommand = null;
    translitCommand = null;
    smsCommand = null;
    helpCommand = null;
    mailsCommand = null;
    groupCommand = null;
    contactCommand = null;
    listsCommand = null;
    copyCommand = null;
    clearCommand = null;
    pasteCommand = null;
    emotionsCommand = null;
    addCommand = null;
    updateCommand = null;
    okCommand = null;
    listMode = 0;
    messageTextBox = null;
    smsForm = null;
    idleTimer = null;
    settingsForm = null;
    settingsFormType = 0;
    keysMenu = null;
    keyIndex = 0;
    quietMode = false;
    emotionsMenu = null;
  }
}
