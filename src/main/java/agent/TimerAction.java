/*
 * Runs one job per TimerTask, chosen by the type fixed at construction: a ping that also refreshes
 * the showing screen, a status repaint, releasing a held hash lock, switching the light off, or a
 * typing notice for the selected contact. Types without a case do nothing.
 */
package agent;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

public class TimerAction extends TimerTask implements Constants {

	private int taskType;
	
	public static final int TASK_PING = 1;
	public static final int TASK_REPAINT = 2;
	public static final int TASK_UNLOCK = 3;
	public static final int TASK_LIGHT_OFF = 4;
	public static final int TASK_FLUSH = 5;
	public static final int TASK_TYPING = 6;
	public static final int TASK_RETRY = 7;
	
	static {
		MultiME.classLoaded("agent.TimerAction");
	}
	
	public TimerAction( int type ) {
		taskType = type;
	}
	
	public void run() {
		switch ( taskType ) {
			case TASK_PING: {
				Packet packet = new Packet( REQUEST_PING );
				MailAgent.connection.send( packet );
				// After the ping, the contact list or the message screen is redrawn only if it is
				// the current one.
				if ( JAgent.display.getCurrent() == Navigator.contactList )
					Navigator.showContactList( true );
				else if ( JAgent.display.getCurrent() == Navigator.messageScreen ) {
					Navigator.messageScreen.setTitleText( Navigator.selectedContact.title,
							Navigator.getContactIcon( Navigator.selectedContact ) );
					Navigator.messageScreen.requestRepaintRegion();
				}
				break;
			}
			case TASK_REPAINT: {
				((Canvas) StatusCanvas.getInstance()).repaint();
				break;
			}
			case TASK_UNLOCK: {
				// If the flag was cleared before the timer fired, nothing is unlocked.
				if ( StatusCanvas.holdingHash ) {
					StatusCanvas.holdingHash = false;
					StatusCanvas.unlock();
				}
				break;
			}
			case TASK_LIGHT_OFF: {
				JAgent.lightControl.setLevel( 0 );
				break;
			}
			case TASK_TYPING: {
				Packet packet = new Packet( 4104 );
				int length = Navigator.selectedContact.email.length();
				// For an 11-character email this is 28 bytes: an int at 0, the email at 4, the
				// space at 19 and an int at 24 through 27.
				packet.payload = new byte[16 + length + 1];
				ConfigLoader.writeInt( packet.payload, 0, 1024 );
				ConfigLoader.writeCp1251String( packet.payload, 4, Navigator.selectedContact.email );
				ConfigLoader.writeCp1251String( packet.payload, 8 + length, " " );
				ConfigLoader.writeInt( packet.payload, 13 + length, 0 );
				MailAgent.connection.send( packet ); 
			}
			default: { break; }
		}
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.TimerAction");
	}
	
	public static void staticSuperCleaningRoutine() {
	}

}
