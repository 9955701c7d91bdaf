package agent;

import java.util.Hashtable;
import java.util.Vector;

import app.config.Settings;
import multime.MultiME;

public class MailAgent implements Constants
{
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
  public static int loginCode = 0;
  public static Hashtable values = new Hashtable();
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

    connection.open( Settings.getString(22, "mrim.mail.ru") + ":" +
      Settings.getString(21, "2042") );
  }

/**
 * Отключение от почтового агента.
 */
  public static void disconnect()
  {
    loginCode = STATUS_OFFLINE;
    Roster.setStatusAll(0);
    
    if (state == STATE_OFFLINE) return;

    Session.reset();
    JAgent.cancelTimer();
    connection.close();
    state = STATE_OFFLINE;
  }

/**
 * Возвращает следующий идентификатор пакета.
 */
  public static int nextId()
  {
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
    return data != null && offset >= 0 && length >= 0 &&
      offset <= data.length && length <= data.length - offset;
  }

/**
 * Переподключение к почтовому агенту по указанному адресу.
 */
  public static void connectTo(String address)
  {
    connection.close();
    connection = new Connection();
    state = STATE_REDIRECTING;

    connection.open(address);
  }

/**
 * Обработка пакетов от почтового агента.
 */
  public static void handlePacket(Packet p)
  {
    if (state == STATE_REDIRECTING)
    {
      switch (p.type)
      {
        case RESP_HELLO:
          int timeout = (Utils.readInt(p.data, 0) - 1) * 1000;
          JAgent.getTimer().schedule(new TimerAction(1), timeout, timeout);
          StatusCanvas.setProgress(30);
          // Авторизуемся на сервере
          Packet pkt = new Packet();
          pkt.type = REQUEST_LOGIN2;
          pkt.data = new byte[4 + MainScreen.login.length() + 4 + MainScreen.password.length() + 4 + 4 + JAgent.version.length()];
          int offset = 0;
          Utils.writeString(pkt.data, offset, MainScreen.login);
          offset += 4 + MainScreen.login.length();
          Utils.writeString(pkt.data, offset, MainScreen.password);
          offset += 4 + MainScreen.password.length();
          if (loginCode == STATUS_FLAGGED_ONLINE)
          {
            Utils.writeInt(pkt.data, offset, -2147483647);
          } else
          {
            Utils.writeInt(pkt.data, offset, loginCode);
          }
          offset += 4;
          Utils.writeString(pkt.data, offset, JAgent.version);
          connection.send(pkt);
          break;
        case RESP_LOGIN_OK:
          StatusCanvas.setProgress(50);
          state = STATE_ONLINE;
          break;
        case RESP_LOGIN_REJ:
          loginCode = 0;
          Task.enqueue(new Task(111, 0));
          break;
      }
    }

    if (state == STATE_ONLINE)
    {
      int offset = 0;
      byte[] data = p.data;
      String login;
      switch (p.type)
      {
        case RESP_CONTACT_LIST:
          StatusCanvas.setProgress(60);
          Roster.load(p.data);
          break;
        case PACKET_1028:
          ContactList.update(p.data);
          break;
        case RESP_USER_INFO:
          int countPairs = data.length;
          while (countPairs != offset)
          {
            if (!fits(data, offset, 4)) break;
            int sc = Utils.readInt(data, offset);
            offset += 4;
            if (!fits(data, offset, sc)) break;
            String symbolicName = Utils.readString(data, offset, sc);
            offset += sc;
            if (!fits(data, offset, 4)) break;
            sc = Utils.readInt(data, offset);
            offset += 4;
            if (!fits(data, offset, sc)) break;
            String value = Utils.readString(data, offset, sc);
            offset += sc;
            values.put(symbolicName, value);
          }
          break;
        case PACKET_101D:
          ReplyHandler.onPacket101D(p.data);
          break;
        case PACKET_1021:
          int messageLength = Utils.readInt(p.data, 0);
          if (!fits(p.data, 4, messageLength)) break;
          String uidl = Utils.readString(p.data, 4, messageLength);
          Message m = Roster.find(uidl);
          if (m != null)
          {
            m.flags &= ~1;
            m.counter = 0;
            if (JAgent.display.getCurrent() == MainScreen.screen)
            {
              MainScreen.refresh(true);
            }
          }
          break;
        case PACKET_1012:
          int id = Utils.readInt(p.data, 0);
          ReplyHandler.onPacket1012(p.value, id);
          break;
        case RESP_USER_STATUS:
          int key = Utils.readInt(p.data, 0);
          int t = Utils.readInt(p.data, 4);
          if (!fits(p.data, 8, t)) break;
          uidl = Utils.readString(p.data, 8, t);
          Roster.setStatus(uidl, key);
          break;
        case PACKET_101A:
          int account = Utils.readInt(p.data, 0);
          id = -1;
          if (account == 0)
          {
            id = Utils.readInt(p.data, 4);
          }
          ReplyHandler.onPacket101A(account, id);
          break;
        case PACKET_1009:
          ReplyHandler.onPacket1009(p.data);
          break;
        case PACKET_1040:
          ReplyHandler.onPacket1040(Utils.readInt(p.data, 0));
          break;
        case RESP_MAILBOX_STATUS:
          values.put("MESSAGES.UNREAD", Integer.toString(Utils.readInt(p.data, 0)));
          if (JAgent.display.getCurrent() == MainScreen.screen)
          {
            MainScreen.refresh(true);
          } else
          {
            Notifier.show(2);
          }
          break;
        case PACKET_101C:
          ReplyHandler.onPacket101C(Utils.readInt(p.data, 0));
          break;
        case RESP_NEW_MAIL:
          values.put("MESSAGES.UNREAD", Integer.toString(Utils.readInt(p.data, 0)));
          offset = 4;
          int i = Utils.readInt(p.data, offset); offset += 4;
          if (!fits(p.data, offset, i)) break;
          String extraUidl = Utils.readString(p.data, offset, i);
          offset += i;
          if (!fits(p.data, offset, 4)) break;
          i = Utils.readInt(p.data, offset); offset += 4;
          login = new String();
          if (i > 0)
          {
            if (!fits(p.data, offset, i)) break;
            login = Utils.readString(p.data, offset, i);
          }
          pendingMessages.addElement(extraUidl + "|" + login);
          if (JAgent.display.getCurrent() == MainScreen.screen)
          {
            MainScreen.refresh(true);
          } else
          {
            Notifier.show(0);
          }

          if (StatusCanvas.isLocked())
          {
            StatusCanvas.addExtraMessage();
          }
          break;
        case RESP_LOGOUT:
          disconnect();
          MainScreen.reset();
          MainScreen.showAlert("Предупреждение", "Вы отключены т.к. Агент запущен дважды");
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
connection = null;
idCounter = 0;
state = 0;
loginCode = 0;
values = null;
pendingMessages = null;
}

}
