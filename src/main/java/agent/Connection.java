/*
 * Owns the socket to the server. connect makes the status screen current and opens the socket on a
 * new thread. While connecting, that thread reads a plain-text server address and passes it to
 * MailAgent.connectTo; otherwise it reads framed packets in a loop and gives each to
 * MailAgent.handlePacket. send runs on any thread. disconnect closes and nulls everything, which
 * ends the loop, and errors after closing is set go unreported.
 */
package agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import multime.MultiME;

public class Connection implements Runnable {
	
	private SocketConnection socket;
	private InputStream input;
	private OutputStream output;
	private String host;
	/**
	 * Volatile because the reading thread checks it while other threads set it.
	 */
	protected volatile boolean closing;
	protected volatile Thread thread;
	
	static {
		MultiME.classLoaded("agent.Connection");
	}
	
	public synchronized void connect( String host ) {
		JAgent.display.setCurrent( StatusCanvas.getInstance() );
		this.host = host;
		thread = new Thread( this );
		thread.start();
	}
	
	public synchronized void disconnect() {
		// Set before the streams close, so the exceptions this causes in the reader count as a
		// requested close.
		closing = true;
		try {
		    input.close();
		} catch ( Exception ex ) { } finally { input = null; }
		try {
		    output.close();
		} catch ( Exception ex ) { } finally { output = null; }
		try {
		    socket.close();
		} catch ( Exception ex ) { } finally { socket = null; }
		Thread.yield();
	}
	
	public void send( Packet packet ) {
		// a disconnect on another thread may null the field at any time
		OutputStream out = output;
		// Not yet connected or already disconnected: report error 122.1 and send nothing.
		if ( out == null || input == null ) {
			ConnectionException.report( new ConnectionException( 122, 1 ) );
			return;
		}
		synchronized ( out ) {
			try {
				// The sequence number is taken under the stream lock, so packets leave in seq
				// order; callers read packet.seq after send returns.
				packet.seq = MailAgent.nextId();
				out.write( packet.toBytes() );
				out.flush();
			} catch ( IOException ex ) {
				ex.printStackTrace();
				ConnectionException.report( new ConnectionException( 120, 1 ) );
			}
		}
		TrafficStats.addSentBytes( 84 + packet.payload.length );
	}
	
	public int getLocalPort() {
		try {
			return socket.getLocalPort();
		} catch (IOException ex) {
			return 0;
		}
	}
	
	public byte[] getLocalAddress() {
		try {
			return ConfigLoader.parseIpBytes(socket.getLocalAddress());
		} catch (IOException ex) {
			return new byte[] {0, 0, 0, 0};
		}
	}
	
	public void run() {
		try {
			socket = (SocketConnection) Connector.open( "socket://" + host , Connector.READ_WRITE );
			socket.setSocketOption( SocketConnection.KEEPALIVE, 1 );
			input = socket.openInputStream();
			output = socket.openOutputStream();
			closing = false;
		} catch (ConnectionNotFoundException ex) {
			ConnectionException.report( new ConnectionException( 123, 0 ) );
			return;
		} catch (IllegalArgumentException ex) {
			ConnectionException.report( new ConnectionException( 125, 0 ) );
			return;
		} catch (IOException ex) {
			ConnectionException.report( new ConnectionException( 120, 0 ) );
			return;
		}
		// After a redirect, the new server gets an empty REQUEST_HELLO before anything is read.
		if ( MailAgent.state == MailAgent.STATE_REDIRECTING ) {
			Packet packet = new Packet( Constants.REQUEST_HELLO );
			packet.payload = new byte[0];
			send( packet );
			StatusCanvas.setProgress( 0x14 );
		}
		try {
			int length;
			byte preambule[] = new byte[44], packetData[];
			while ( !closing ) {
				length = 0;
				while( input.available() == 0 )
                    Thread.sleep(250);
                if ( input == null )
					return;
                // In this state the reply is text of up to 44 bytes. It ends at the first
                // character at or below a space, or at the end of the stream (-1 read as char
                // 65535). The thread then ends, and connectTo takes over.
                if ( MailAgent.state == MailAgent.STATE_CONNECTING ) {
                	// plain-text reply: the address of the server to connect to
					char ch = '!';
					byte data[] = new byte[44];
					while ( ( input.available() > 0 ) || ( ch > ' ' ) ) {
						ch = (char) input.read();
						if ( ch != 65535 && ch > ' ' && length < data.length )
							data[length++] = (byte) (ch & 0xFF);
						else
							break;
					}
					String address = new String( data, 0, length );
					StatusCanvas.setStatus( address );
					StatusCanvas.setProgress( 0xA );
					MailAgent.connectTo( address );
					return;
				}
				// Reads until the 44-byte header is complete; -1 means the stream ended, and the
				// loop stops.
				int ptr = 0, count;
				while ( ( count = input.read( preambule, ptr,
						preambule.length - ptr ) ) != -1 ) {
					ptr += count;
					if ( ptr >= preambule.length )
						break;
				}
				if ( count == -1 )
					break;
				// The header holds a fixed marker at 0 and a value at 4 that must be at least
				// 0x10009, then seq at 8, type at 12 and payload length at 16.
				if ( ConfigLoader.readInt( preambule, 0 ) != 0xDEADBEEF )
					throw new ConnectionException( 124, 0 );
				if ( ConfigLoader.readInt( preambule, 4 ) < 0x10009 )
					throw new ConnectionException( 124, 1 );
				Packet packet = new Packet();
				packet.seq = ConfigLoader.readInt( preambule, 8 );
				packet.packetType = ConfigLoader.readInt( preambule, 12 );
				length = ConfigLoader.readInt( preambule, 16 );
				if ( length < 0 )
					throw new ConnectionException( 124, 0 );
				packetData = packet.payload = new byte[length];
				ptr = 0;
				while ( ( count = input.read( packetData, ptr,
						packetData.length - ptr ) ) != -1 ) {
					ptr += count;
					if ( ptr >= packetData.length )
						break;
				}
				if ( count == -1 )
					break;
				TrafficStats.addReceivedBytes( 84 + packet.payload.length );
				MailAgent.handlePacket( packet );
			}
		} catch ( NullPointerException ex ) {
			// disconnect nulls input while this loop runs, so the next access throws; with closing
			// set, that is expected and not reported.
			if ( !closing )
				ConnectionException.report( new ConnectionException( 120, 3 ) );
			closing = false;
		} catch ( InterruptedException ex ) { }
		  catch ( ConnectionException error ) { ConnectionException.report( error ); }
		  catch ( IOException ex ) { if ( !closing ) ConnectionException.report( new ConnectionException( 120, 2 ) ); }
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Connection");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
