/*
 * Shows a contact's avatar. The constructor takes the part of the login before '@', makes the form
 * current and starts run on a new thread. run downloads the image over HTTP and appends it with
 * its size in bytes, or puts an error line at the top. Back returns to the search results; any
 * other command clears the form and downloads again.
 */
package agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;

public class AvatarForm extends Form implements CommandListener, Runnable {

	private String userId = null;
	
	static {
		MultiME.classLoaded("agent.AvatarForm");
	}
	
	public AvatarForm(String login) {
		super( "Аватар " + login );
		// The login must contain '@'; without one, indexOf gives -1 and substring throws.
		userId = login.substring( 0, login.indexOf( '@' ) );
		
		addCommand( Navigator.backCommand );
		addCommand( Navigator.updateCommand );
	    setCommandListener( this );
		
		JAgent.display.setCurrent( this );
		
		loadAvatar();
	}
	
	private void loadAvatar() {
		new Thread( this ).start();
	}
	
	public void run() {
		ContentConnection con = null;
	    InputStream in = null;
		try {
			int count;
			con = (ContentConnection) Connector.open( 
					"http://avt.foto.mail.ru/mail/" + userId + "/_mrimavatar" );
			in = con.openInputStream();
			// A length of -1 means the server sent none, so the stream is read byte by byte until
			// it ends.
			int length = (int) con.getLength();
			MultiME.out.println( "len=" + length );
			byte[] data;
			if ( length == -1 ) {
				// unknown length
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				while ( ( count = in.read() ) != -1 )
					stream.write( count );
				data = stream.toByteArray();
				stream.close();
			} else {
				// length is known
				data = new byte[length];
				// Polls once a second, up to 60 times, until the whole length is available;
				// readFully then still blocks for any bytes that have not arrived.
				int tries = 60;
				while ( in.available() != length && tries > 0 ) {
					MultiME.out.println( in.available() );
					Thread.sleep( 1000 );
					--tries;
				}
				MultiME.out.println( "OK" );
				new DataInputStream( in ).readFully( data );
			}
			Image image =
				Image.createImage( data, 0, data.length );
			TrafficStats.addReceivedBytes( data.length );
			append( image );
			append( new StringItem( "Размер (байт): ", String.valueOf( data.length ) ) );
		} catch ( Exception e ) {
			// Inserting at position 0 puts the error above anything appended earlier.
			insert( 0, new StringItem( "Ошибка: ", e.getMessage() ) );
		}
		try	{ if ( in != null ) in.close();
			if ( con != null ) con.close();
		} catch ( IOException e ) { }
	}
	
	public void commandAction( Command c, Displayable d ) {
		if( MultiME.previewCommandAction(this, c, d) ) return;
		if ( c == Navigator.backCommand )
			ContactSearch.showResult();
		else {
			this.deleteAll();
			loadAvatar();
		}
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.AvatarForm");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
