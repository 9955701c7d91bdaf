/*
 * Holds one roster entry and its chat. serialize writes the fields as a '|'-separated line in the
 * same order the string constructor reads them. appendMessage numbers each message from count and
 * has ChatCanvas.splitTextItems turn it into MessageItems, all carrying that number as their id.
 * indexOfMessage, getMessageText and setStatus find a message by that id. saveHistory and
 * loadHistory keep messages in a record store named by historyPrefix and id.
 */
package agent;

import java.util.Vector;

import app.config.Settings;
import app.ui.RecordStoreConfig;
import multime.MultiME;

public class Contact {

	/**
	 * count is both the number of messages held and the number the next one gets.
	 */
	int id, contactFlags, group = 0, flags = 0, status = 0, count;
	String email = new String(), title, phones = new String();
	
	long typingTime = 0;
	boolean unread = false;
	
	/**
	 * The MessageItems of all messages in order; appends lock on this vector.
	 */
	Vector messages;
	
	static {
		MultiME.classLoaded("agent.Contact");
	}
	
	public Contact(int idOfChat) {
		messages = new Vector();
		count = 0;
		id = idOfChat;
	}
	public Contact(String logSerialized) {
		messages = new Vector();
		count = 0;
		int start = 0, end = logSerialized.length();
		// the title ends at the sixth '|' from the end, so a nick may hold '|' itself
		for (int i = 0; i < 6; ++i)
			end = logSerialized.lastIndexOf('|', end - 1);
		// For "a|b|x@y|5|0||0|0" this gives title "a|b", email x@y, id 5, group 0, empty phones
		// and both flags 0; each end++ steps past a separator.
		title = logSerialized.substring(start, end++);
		start = end;
		end = logSerialized.indexOf('|', start);
		email = logSerialized.substring(start, end++);
		start = end;
		end = logSerialized.indexOf('|', start);
		id = Integer.parseInt(logSerialized.substring(start, end++));
		start = end;
		end = logSerialized.indexOf('|', start);
		group = Integer.parseInt(logSerialized.substring(start, end++));
		start = end;
		end = logSerialized.indexOf('|', start);
		phones = logSerialized.substring(start, end++);
		start = end;
		end = logSerialized.indexOf('|', start);
		contactFlags = Integer.parseInt(logSerialized.substring(start, end++));
		flags = Integer.parseInt(logSerialized.substring(end));
	}
	
	public void appendMessage(ChatMessage message, boolean shouldPlaytone) {
		// Append the message to this chat
		message.time = ConfigLoader.formatTime(null);
		// The decoded data holds an int part count, the title's length and the title, then count-1
		// length-prefixed parts. That title replaces this contact's own title.
		if( message.marker == '?' ) { // packed message: part count, title, then the text parts
			flags |= 0x01000000;
			byte[] data = Base64.decode(message.text);
			int length, pos = 8, notesCount = ConfigLoader.readInt(data, 0),
				titleLength = ConfigLoader.readInt(data, 4);
			title = ConfigLoader.readCp1251String(data, pos, titleLength);
			pos += titleLength;
			--notesCount;
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < notesCount; ++i) {
				length = ConfigLoader.readInt(data, pos);
				pos += 4;
				buf.append(ConfigLoader.readCp1251String(data, pos, length));
				pos += length;
			}
			message.text = buf.toString();
		}
		message.text = ChatMessage.decodeText(message.text);
		synchronized(messages) {
			// With setting 42 on, the first message loads the stored history first, which resets
			// messages and count, so the new message is numbered after it.
			if ( count == 0 && Settings.getBoolean( 42, false ) )
	    		loadHistory();
			message.index = count++;
			// The prefix is "<<" plus the marker (left out when ' '), or ">>", then the time and
			// ": "; setStatus and saveHistory rely on this layout.
			ChatCanvas.splitTextItems(messages, message.outgoing?ChatCanvas.colorBlue:ChatCanvas.colorAccent,
					new StringBuffer().append(message.outgoing ? ("<<" +
							(message.marker == ' '?"":String.valueOf(message.marker))) : ">>")
							.append(message.time).append(": ").toString(), message.text, message.index,
							Settings.getBoolean(40, false), Settings.getBoolean(41, false));
		}
		try {
			if ( shouldPlaytone ) {
				typingTime = 0;
				Notifier.signal( 0 );
				if ( JAgent.display.getCurrent() == StatusCanvas.getInstance() )
					StatusCanvas.addMessage();
				// With setting 100 on, the auto-reply replaces the first %time% and %date% with
				// the moment the status became away. It goes out with flag 4, so it gets no
				// pending mark, and its own appendMessage runs with no signal, so it never answers
				// itself.
				if ( MailAgent.loginCode == Constants.STATUS_AWAY ) {
					if ( Settings.getBoolean( 100, false ) ) {
						String autoReply =
							Settings.getString( 101, "Я отсутствую с %time%." );
						try {
							int ptr = autoReply.indexOf("%time%");
							if( ptr >= 0 )
								autoReply = autoReply.substring(0, ptr) + ConfigLoader.formatTime(ChatMessage.date)
									+ autoReply.substring( ptr + "%time%".length() );
							ptr = autoReply.indexOf("%date%");
							if( ptr >= 0 )
								autoReply = autoReply.substring(0, ptr) + ConfigLoader.formatDate(ChatMessage.date)
									+ autoReply.substring( ptr + "%date%".length() );
							ChatActions.sendMessage( this, autoReply, 4 , true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// If this contact's chat is open, it is redrawn; otherwise the contact is marked
			// unread, and the list is refreshed if it is showing.
			if ( JAgent.display.getCurrent() == Navigator.messageScreen && Navigator.selectedContact == this )
				Navigator.showMessage( true );
			else {
				unread = true;
				if ( JAgent.display.getCurrent() == Navigator.contactList )
					Navigator.showContactList( true );
			}
		} catch ( Exception e ) {
			Navigator.showMainMenu();
		}
	}
	
	public int indexOfMessage( int pos ) {
		if( count == 0 ) return -1;
		for ( int i = 0; i < messages.size(); ++i )
			if ( ((MessageItem)messages.elementAt(i)).id == pos )
				return i;
		return -1;
	}
	
	public String getMessageText( int pos ) {
		int ptr = indexOfMessage( pos );
		if ( ptr == -1 )
			return null;
		StringBuffer sb = new StringBuffer();
		boolean inc = false;
		// A message may span several items with the same id, one after another. If the text so far
		// ends without a space when an item starts, a space goes before the next text part that
		// lacks one.
		while ( ptr != messages.size() ) {
			if ( sb.length() > 0 && sb.charAt( sb.length() - 1 ) != ' ' )
				inc = true;
			MessageItem item = (MessageItem)messages.elementAt(ptr++);
			if ( item.id != pos )
				break;
			for ( int i = 0; i < item.parts.size(); ++i ) {
				ItemPart part = (ItemPart)item.parts.elementAt(i);
				if( part.smileId != -1 )
					sb.append( ChatCanvas.getSmileCode( part.smileId ) );
				else {
					if( inc && part.text.charAt(0) != ' ' ) {
						sb.append( ' ' );
						inc = false;
					}
					sb.append( part.text );
				}
			}
		}
		return sb.toString();
	}
	
	public void setStatus( int msgId, char ch ) {
		int i = indexOfMessage( msgId );
		if ( i < 0 )
			return;
		MessageItem mi = (MessageItem)messages.elementAt(i);
		String symbol = String.valueOf(ch);
		if( symbol.equals(" ") )
			symbol = "";
		// The first part is "<<", an optional mark, then the time. With ' ', "<<*12:30" becomes
		// "<<12:30"; with '+', "<<12:30" becomes "<<+12:30".
		ItemPart mp = (ItemPart)mi.parts.elementAt(0);
		// the time's first digit follows at once where no mark was written
		mp.text = mp.text.substring( 0, 2 ) + symbol
			+ mp.text.substring( Character.isDigit( mp.text.charAt( 2 ) ) ? 2 : 3 );
	}
	
	public String serialize() {
		return new StringBuffer(title).append('|').append(email).append('|').append(id)
			.append('|').append(group).append('|')
			.append(phones).append('|').append(contactFlags).append('|').append(flags).toString();
	}
	
	public void clearHistory() {
		String name = new StringBuffer().append(Navigator.historyPrefix).append(id).toString();
		RecordStoreConfig.deleteStore(name);
	}
	
	public void saveHistory() {
		int start;
		// Keeps only the last messages, as many as setting 44 gives (6 by default): with count 10,
		// messages 4 to 9 are saved.
		if ( (start = count - Settings.getInt( 44, 6 )) < 0 )
			start = 0;
		String messages[] = new String[count - start], storeName =
			new StringBuffer().append(Navigator.historyPrefix).append(id).toString();
		int msgCount = 0;
		if( count == 0 ) return;
		while ( start < count ) {
			String msg = getMessageText(start++);
			if( msg == null )
				continue;
			int msgDir = 1;
			if( msg.charAt(0) == '>' )
				msgDir = 0;
			// Stored as "1|time|text" for outgoing or "0|time|text" for incoming; for "<<12:30:
			// hi", delim is 8, giving time "12:30" and text "hi".
			int delim = msg.indexOf(' ', 8);
			messages[msgCount++] = new StringBuffer().append((msgDir == 1)?"1":"0")
				.append("|").append(msg.substring( 2, delim - 1 )).append("|").append(msg.substring(delim + 1)).toString();
		}
		new RecordStoreConfig( storeName ).saveEntries( messages );
		messages = null;
	}
	
	public void loadHistory() {
		// Clears the chat first, so the history replaces what it showed. Messages come back
		// without marks, and on a failure those already rebuilt stay.
		messages.removeAllElements();
		count = 0;
		try {
	    	String[] messages = new RecordStoreConfig( new StringBuffer()
		    		.append(Navigator.historyPrefix).append(id).toString() ).loadEntries();
	    	if ( messages == null || messages.length == 0 )
	    		return;
	    	for ( int i = 0; i < messages.length; ++i ) {
	    		ChatMessage datum = new ChatMessage();
	    		int start = 0, end;
	    		String line = messages[i];
	    		end = line.indexOf('|', start);
	    		datum.outgoing = (line.substring(start, end++).charAt(0) == '1');
	    		start = end;
	    		end = line.indexOf('|', start);
	    		datum.time = line.substring(start, end++);
	    		start = end;
	    		datum.text = line.substring(start);
	    		synchronized ( this.messages ) {
	    			datum.index = count++;
	    			ChatCanvas.splitTextItems(this.messages, datum.outgoing?ChatCanvas.colorBlue:ChatCanvas.colorAccent,
							new StringBuffer().append(datum.outgoing ? "<<"
											: ">>").append(datum.time).append(": ").toString(),
							datum.text, datum.index, Settings.getBoolean(40, false),
							Settings.getBoolean(41, false));
	    		}
	    	}
	    } catch ( Exception e ) {
	    	e.printStackTrace();
	    }
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.Contact");
	}
	
	public static void staticSuperCleaningRoutine() {
	}
	
}
