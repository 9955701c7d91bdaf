/*
 * Shows a dialog form that puts itself on the display as soon as it is built, remembering the
 * screen it replaced, and reports the chosen command to a DialogListener with the caller's result
 * id and any entered text. The low four bits of the flags pick the command set and the higher bits
 * pick TextField input constraints.
 */
package app.ui;

public class InputForm extends javax.microedition.lcdui.Form implements javax.microedition.lcdui.CommandListener {
	public static final int MODE_OK = 0;
	public static final int MODE_CANCEL = 1;
	public static final int MODE_OK_CANCEL = 2;
	public static final int FLAG_PHONE = 0x0010;
	public static final int FLAG_NUMERIC = 0x0020;
	public static final int FLAG_PASSWORD = 0x0040;
	public static final int FLAG_URL = 0x0080;
	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCEL = 2;
	
	private javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command("Ok", javax.microedition.lcdui.Command.OK, 0);
	private javax.microedition.lcdui.Command cancelCommand = new javax.microedition.lcdui.Command("Cancel", javax.microedition.lcdui.Command.CANCEL, 1);
	private int resultId;
	protected multime.FakeDisplay display;
	protected javax.microedition.lcdui.Displayable previous;
	protected app.ui.DialogListener listener;
	private java.lang.String text;
	private int flags;
	protected javax.microedition.lcdui.TextField field;
	
	public InputForm(int resultId, multime.FakeDisplay display, app.ui.DialogListener listener, java.lang.String title, java.lang.String text, int flags, boolean multiline) {
		super(title);
		this.resultId = resultId;
		this.display = display;
		this.listener = listener;
		this.text = text;
		this.flags = flags;
		
		// With multiline false the text is shown as a plain string item, field stays null and the
		// listener later gets an empty string; show always takes this path.
		if(multiline) {
			int imode = 0;
			// For example flags 0x42 (MODE_OK_CANCEL | FLAG_PASSWORD) yields a PASSWORD field and,
			// from low bits 2, both commands; low-bit values 3 to 15 add no command.
			if((flags & FLAG_PHONE) != 0) imode |= javax.microedition.lcdui.TextField.PHONENUMBER;
			if((flags & FLAG_NUMERIC) != 0) imode |= javax.microedition.lcdui.TextField.NUMERIC;
			if((flags & FLAG_PASSWORD) != 0) imode |= javax.microedition.lcdui.TextField.PASSWORD;
			if((flags & FLAG_URL) != 0) imode |= javax.microedition.lcdui.TextField.URL;
			
			// Capacity comes from the static maxLength as read at this moment, 255 unless changed.
			field = new javax.microedition.lcdui.TextField(null, text, app.ui.InputForm.maxLength, imode);
			append(field);
		} else {
			field = null;
			append(text);
		}
		
		// the low four bits of the flags select the command set
		switch(flags & 0xf) {
		case MODE_OK:
			addCommand(okCommand);
			break;
		case MODE_CANCEL:
			addCommand(cancelCommand);
			break;
		case MODE_OK_CANCEL:
			addCommand(cancelCommand);
			addCommand(okCommand);
			break;
		}
		
		setCommandListener(this);
		previous = display.getCurrent();
		display.setCurrent(this);
	}
	
	public static void show(int resultId, multime.FakeDisplay display, app.ui.DialogListener listener, java.lang.String title, java.lang.String text, int flags) {
		new app.ui.InputForm(resultId, display, listener, title, text, flags, false);
	}
	
	public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
		// A true result from previewCommandAction consumes the event.
		if(multime.MultiME.previewCommandAction(this, command, displayable)) return;
		
		// The previous screen is restored before the listener runs, so a screen the listener shows
		// in onDialogResult is not replaced afterwards; a command other than Ok or Cancel only
		// restores the screen.
		display.setCurrent(previous);
		
		java.lang.String value = "";
		if(field != null) value = field.getString();
		
		if(command == okCommand) listener.onDialogResult(resultId, RESULT_OK, value);
		else if(command == cancelCommand) listener.onDialogResult(resultId, RESULT_CANCEL, value);
	}
	
	public static int maxLength;
	static {
		multime.MultiME.classLoaded("a.a.b");
		maxLength = 255;
	}
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded("a.a.b");
		maxLength = 255;
	}
	public static void staticSuperCleaningRoutine() {
		maxLength = 0;
	}
}
