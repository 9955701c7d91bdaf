/*
 * Lets the user pick a number from the phone book for the SMS form. showLookup reads each record
 * of store 0 whose type is at most 6 into lookupList, saving its number in phoneNumbers at the
 * same index. commandAction then looks up the selected id in that array, drops a leading '+',
 * writes the number into the first field of Navigator.smsForm and shows that form. The three
 * statics are shared between the two, so showLookup must run before commandAction.
 */
package agent;

import com.motorola.phonebook.PhoneBookRecord;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public class PhoneBookLookup implements CommandListener {
	
	private static String phoneNumbers[] = null;
	private static Image typesIcon = null;
	private static ChatCanvas lookupList = null;
	
	static {
		MultiME.classLoaded("agent.PhoneBookLookup");
		phoneNumbers = null;
		typesIcon = null;
		lookupList = null;
	}
	
	public static void showLookup() {
		try {
			PhoneBookRecord book = new PhoneBookRecord();
			lookupList = new ChatCanvas("Справочник", false);
			loadTypesImage();
			// The record count is the total slots minus the free ones, and records are read from
			// index 1 up to it.
			int records = PhoneBookRecord.getNumberRecords(0) - PhoneBookRecord.getAvailableRecords(0);
			phoneNumbers = new String[records];
			for ( int i = 1; i <= records; ++i ) {
				// A record that fails to read is printed and skipped, and its slot in phoneNumbers
				// stays null.
				try { book.getRecord(i, 0); } catch (Exception e) { MultiME.out.println(e.getMessage() ); continue; }
				int type = book.type;
				if (type <= 6) {
					// The item id is i - 1, the same index used in phoneNumbers, so the selected
					// id maps straight back to its number.
					lookupList.addItemWithText(type, book.name, i - 1);
					phoneNumbers[i - 1] = book.telNo;
				}
			}
			lookupList.addCommand( new Command( "Назад", Command.BACK, 1) );
			lookupList.setFireCommand( new Command( "OK" , Command.OK , 1) );
			lookupList.setCommandListener( new PhoneBookLookup() );
			lookupList.currentIcon = typesIcon;
			lookupList.show();
		} catch (Exception e) {
			MultiME.out.println("Lookup: " + e.getMessage());
		}
	}
	
	public static void loadTypesImage() {
		try {
			typesIcon = MultiME.createImage("/res/types.png",
				"agent.PhoneBookLookup");
		} catch (IOException e) {
			MultiME.out.println("No file: res/types.png");
		}
	}
	
	public void commandAction( Command c, Displayable d ) {
		if(MultiME.previewCommandAction(this, c, d)) return;
		// With no records, OK fills nothing and only returns to the form.
		if (c.getCommandType() == Command.OK && phoneNumbers.length > 0) {
			MultiME.out.println(phoneNumbers[lookupList.getSelectedId()]);
			String phone = phoneNumbers[lookupList.getSelectedId()];
			int offset = 0;
			// For example, "+123" becomes "123".
			if (phone.charAt(0) == '+')
				++offset;
			((TextField)Navigator.smsForm.get(0)).setString(phone.substring(offset));
		}
		// Every command, Назад included, returns to the SMS form and drops the list.
		JAgent.display.setCurrent( Navigator.smsForm );
		lookupList = null;
	}
	
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.PhoneBookLookup");
		phoneNumbers = null;
		typesIcon = null;
		lookupList = null;
	}
	
	public static void staticSuperCleaningRoutine() {
		phoneNumbers = null;
		typesIcon = null;
		lookupList = null;
	}
	
}
