/*
 * Runs the client side of the mail agent connection as static state. connect opens a Connection to
 * the configured host and port; connectTo replaces it with one to a given address and enters the
 * redirecting state. handlePacket reacts to each received packet according to that state: while
 * redirecting, the server greeting starts a periodic ping timer and sends the login request, and a
 * login acknowledgement switches to online. Online packets update the roster, the key/value map,
 * the unread count and the pending mail list, or are passed to ReplyHandler, ContactSearch and the
 * display. disconnect resets the login code and all contact statuses and closes the link.
 */
package agent;

import java.util.Hashtable;
import java.util.Vector;

import app.config.Settings;
import multime.MultiME;

public class MailAgent implements Constants
{
  /**
   * state moves from OFFLINE to CONNECTING in connect, to REDIRECTING in connectTo and to ONLINE
   * on RESP_LOGIN_OK; handlePacket acts on packets only in REDIRECTING and ONLINE.
   */
  public static final int STATE_OFFLINE     = 0;
  public static final int STATE_CONNECTING  = 1;
  public static final int STATE_REDIRECTING = 2;
  public static final int STATE_ONLINE      = 3;

  static
  {
    MultiME.classLoaded("agent.ab");
  }

  public static Connection connection;
  private static int idCounter = 1;

  public static int state = STATE_OFFLINE;
  /**
   * Status sent in the login request; connect raises STATUS_OFFLINE to STATUS_ONLINE, while
   * disconnect and a rejected login reset it to 0.
   */
  public static int loginCode = 0;
  public static Hashtable values = new Hashtable();
  /**
   * Holds one "uidl|login" string per new-mail notification, with an empty login when the packet
   * carries none.
   */
  public static Vector pendingMessages = new Vector();

/**
 * Подключение к почтовому агенту.
 */
  public static void connect()
  {
    if (state == STATE_ONLINE) return;

    JAgent.display.setCurrent(StatusCanvas.getInstance());
    StatusCanvas.setStatus("Подключение");
    StatusCanvas.setProgress(0);

    if (loginCode == STATUS_OFFLINE) loginCode = STATUS_ONLINE;

    connection = new Connection();
    state = STATE_CONNECTING;

    // The host comes from setting 22 and the port from setting 21, joined as "host:port", each
    // with a default when unset.
    connection.connect( Settings.getString(22, "mrim.mail.ru") + ":" +
      Settings.getString(21, "2042") );
  }

/**
 * Отключение от почтового агента.
 */
  public static void disconnect()
  {
    loginCode = STATUS_OFFLINE;
    // Statuses are reset even when already offline; only the closing steps below are skipped in
    // that case.
    Roster.setStatusAll(STATUS_OFFLINE);
    
    if (state == STATE_OFFLINE) return;

    TrafficStats.saveStats();
    JAgent.cancelTimer();
    connection.disconnect();
    state = STATE_OFFLINE;
  }

/**
 * Возвращает следующий идентификатор пакета.
 */
  public static int nextId()
  {
    // ANDing with ~0, all bits set, leaves the counter unchanged, so ids run 1, 2, 3 and onward
    // and wrap on int overflow.
    idCounter &= ~0;
    return idCounter++;
  }

/**
 * Вернет true, если подключены к почтовому агенту.
 */
  public static boolean isOnline()
  {
    return state == STATE_ONLINE;
  }

/**
 * Вернет true, если в данных есть length байт, начиная с offset.
 */
  private static boolean fits(byte[] data, int offset, int length)
  {
    // Written as length <= data.length - offset so no sum can overflow; with a 10-byte array,
    // offset 8 and length 4 gives 4 <= 2, which is false.
    return data != null && offset >= 0 && length >= 0 &&
      offset <= data.length && length <= data.length - offset;
  }

/**
 * Переподключение к почтовому агенту по указанному адресу.
 */
  public static void connectTo(String address)
  {
    connection.disconnect();
    connection = new Connection();
    state = STATE_REDIRECTING;

    connection.connect(address);
  }

/**
 * Обработка пакетов от почтового агента.
 */
  public static void handlePacket(Packet p)
  {
    if (state == STATE_REDIRECTING)
    {
      switch (p.packetType)
      {
        case RESP_HELLO:
          // The first payload int, less one, in milliseconds is both the delay and the period of
          // the ping task: 30 gives 29000 ms. Timer.schedule rejects a period that is not
          // positive, so the value must be above 1.
          int timeout = (ConfigLoader.readInt(p.payload, 0) - 1) * 1000;
          JAgent.getTimer().schedule(new TimerAction(TimerAction.TASK_PING), timeout, timeout);
          StatusCanvas.setProgress(30);
          // Авторизуемся на сервере
          Packet pkt = new Packet();
          pkt.packetType = REQUEST_LOGIN2;
          pkt.payload = new byte[4 + Navigator.login.length() + 4 + Navigator.password.length() + 4 + 4 + JAgent.version.length()];
          int offset = 0;
          ConfigLoader.writeCp1251String(pkt.payload, offset, Navigator.login);
          offset += 4 + Navigator.login.length();
          ConfigLoader.writeCp1251String(pkt.payload, offset, Navigator.password);
          offset += 4 + Navigator.password.length();
          if (loginCode == STATUS_FLAGGED_ONLINE)
          {
            // -2147483647 is STATUS_FLAG with STATUS_ONLINE's bit set, 0x80000001.
            ConfigLoader.writeInt(pkt.payload, offset, -2147483647);
          } else
          {
            ConfigLoader.writeInt(pkt.payload, offset, loginCode);
          }
          offset += 4;
          ConfigLoader.writeCp1251String(pkt.payload, offset, JAgent.version);
          connection.send(pkt);
          break;
        case RESP_LOGIN_OK:
          StatusCanvas.setProgress(50);
          // The online check below is a separate if, so this same packet is then looked up in the
          // online switch too, where it has no case.
          state = STATE_ONLINE;
          break;
        case RESP_LOGIN_REJ:
          loginCode = 0;
          ConnectionException.enqueue(new ConnectionException(111, 0));
          break;
      }
    }

    if (state == STATE_ONLINE)
    {
      int offset = 0;
      byte[] data = p.payload;
      String login;
      switch (p.packetType)
      {
        case RESP_CONTACT_LIST:
          StatusCanvas.setProgress(60);
          Roster.load(p.payload);
          break;
        case PACKET_1028:
          ContactSearch.parseResults(p.payload);
          break;
        case RESP_USER_INFO:
          // The payload is a run of pairs of length-prefixed strings; the loop stops when offset
          // reaches the payload length or when a length or string would run past the end, keeping
          // the pairs read so far.
          int countPairs = data.length;
          while (countPairs != offset)
          {
            if (!fits(data, offset, 4)) break;
            int sc = ConfigLoader.readInt(data, offset);
            offset += 4;
            if (!fits(data, offset, sc)) break;
            String symbolicName = ConfigLoader.readCp1251String(data, offset, sc);
            offset += sc;
            if (!fits(data, offset, 4)) break;
            sc = ConfigLoader.readInt(data, offset);
            offset += 4;
            if (!fits(data, offset, sc)) break;
            String value = ConfigLoader.readCp1251String(data, offset, sc);
            offset += sc;
            values.put(symbolicName, value);
          }
          break;
        case PACKET_101D:
          ReplyHandler.onPacket101D(p.payload);
          break;
        case PACKET_1021:
          int messageLength = ConfigLoader.readInt(p.payload, 0);
          if (!fits(p.payload, 4, messageLength)) break;
          String uidl = ConfigLoader.readCp1251String(p.payload, 4, messageLength);
          Contact m = Roster.findContact(uidl);
          if (m != null)
          {
            // Clears bit 0 of the contact's flags and sets its status to 0; the contact list is
            // redrawn only when it is the current screen.
            m.flags &= ~1;
            m.status = 0;
            if (JAgent.display.getCurrent() == Navigator.contactList)
            {
              Navigator.showContactList(true);
            }
          }
          break;
        case PACKET_1012:
          int id = ConfigLoader.readInt(p.payload, 0);
          ReplyHandler.onPacket1012(p.seq, id);
          break;
        case RESP_USER_STATUS:
          int key = ConfigLoader.readInt(p.payload, 0);
          // Layout: status int at 0, then the uidl length at 4 and the uidl from 8.
          int t = ConfigLoader.readInt(p.payload, 4);
          if (!fits(p.payload, 8, t)) break;
          uidl = ConfigLoader.readCp1251String(p.payload, 8, t);
          Roster.setStatus(uidl, key);
          break;
        case PACKET_101A:
          int account = ConfigLoader.readInt(p.payload, 0);
          // The second int is read only when the first is 0; otherwise ReplyHandler gets -1.
          id = -1;
          if (account == 0)
          {
            id = ConfigLoader.readInt(p.payload, 4);
          }
          ReplyHandler.onPacket101A(account, id);
          break;
        case PACKET_1009:
          ReplyHandler.onPacket1009(p.payload);
          break;
        case PACKET_1040:
          ReplyHandler.onPacket1040(ConfigLoader.readInt(p.payload, 0));
          break;
        case RESP_MAILBOX_STATUS:
          // The unread count is kept as a decimal string; a visible contact list is redrawn,
          // otherwise Notifier is signalled.
          values.put("MESSAGES.UNREAD", Integer.toString(ConfigLoader.readInt(p.payload, 0)));
          if (JAgent.display.getCurrent() == Navigator.contactList)
          {
            Navigator.showContactList(true);
          } else
          {
            Notifier.signal(2);
          }
          break;
        case PACKET_101C:
          ReplyHandler.onPacket101C(ConfigLoader.readInt(p.payload, 0));
          break;
        case RESP_NEW_MAIL:
          values.put("MESSAGES.UNREAD", Integer.toString(ConfigLoader.readInt(p.payload, 0)));
          // After the unread count come a length-prefixed uidl and a length-prefixed login; a
          // login length of 0 or less leaves the login empty.
          offset = 4;
          int i = ConfigLoader.readInt(p.payload, offset); offset += 4;
          if (!fits(p.payload, offset, i)) break;
          String extraUidl = ConfigLoader.readCp1251String(p.payload, offset, i);
          offset += i;
          if (!fits(p.payload, offset, 4)) break;
          i = ConfigLoader.readInt(p.payload, offset); offset += 4;
          login = new String();
          if (i > 0)
          {
            if (!fits(p.payload, offset, i)) break;
            login = ConfigLoader.readCp1251String(p.payload, offset, i);
          }
          pendingMessages.addElement(extraUidl + "|" + login);
          if (JAgent.display.getCurrent() == Navigator.contactList)
          {
            Navigator.showContactList(true);
          } else
          {
            Notifier.signal(2);
          }

          // While the keys are locked, the status canvas also counts the notification in its extra
          // counter.
          if (StatusCanvas.isLocked())
          {
            StatusCanvas.addExtraMessage();
          }
          break;
        case RESP_LOGOUT:
          // The link is closed before the main menu and the warning are shown.
          disconnect();
          Navigator.showMainMenu();
          Navigator.showAlert("Предупреждение", "Вы отключены т.к. Агент запущен дважды");
          break;
      }
    }
  }

public static void staticClinitSuperClone() {
MultiME.classLoaded("agent.ab");
idCounter = 1;
state = STATE_OFFLINE;
loginCode = 0;
values = new Hashtable();
pendingMessages = new Vector();
}
public static void staticSuperCleaningRoutine() {
// values and pendingMessages are null afterwards, so staticClinitSuperClone must run before the
// next packet is handled.
connection = null;
idCounter = 0;
state = 0;
loginCode = 0;
values = null;
pendingMessages = null;
}

}
