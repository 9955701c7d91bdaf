package agent;

import multime.MultiME;

/**
 * An error report: a code (111 login refused, 120 I/O, 122 not connected, 123 no such host, 124
 * bad packet, 125 bad address) and a detail telling where it arose. Reporting it ends the
 * connection and shows its message over the offline main menu.
 */
public class ConnectionException extends Exception {
	int code, detail;

	static {
		MultiME.classLoaded("agent.ConnectionException");
	}

	public ConnectionException(int code, int detail) {
		super(code + "." + detail);
		this.code = code;
		this.detail = detail;
	}

	public static void report(ConnectionException error) {
		// offline there is nothing to end, and disconnect would drop the status chosen for the
		// next login
		if (MailAgent.state != MailAgent.STATE_OFFLINE)
			MailAgent.disconnect();
		Navigator.showMainMenu();
		error.show();
	}

	/**
	 * The same, from the thread that reads packets: closing the connection there only ends its
	 * read loop.
	 */
	public static void enqueue(ConnectionException error) {
		report(error);
	}

	/**
	 * Shows the alert with the code's own message.
	 */
	void show() {
		String text;
		switch (code) {
		case 111:
			text = "Сервер отклонил вход: неверный логин или пароль";
			break;
		case 122:
			text = "Нет подключения к серверу";
			break;
		case 123:
			text = "Сервер не найден";
			break;
		case 124:
			text = "Неверный пакет от сервера";
			break;
		case 125:
			text = "Неверный адрес сервера";
			break;
		default:
			text = "Ошибка соединения";
			break;
		}
		Navigator.showAlert("Ошибка " + getMessage(), text);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.ConnectionException");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
