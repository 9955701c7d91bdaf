package app.ui;

/**
 * Hears how an InputForm was closed: its result id, RESULT_OK or RESULT_CANCEL, and the text.
 */
public interface DialogListener {
	public void onDialogResult(int id, int result, java.lang.String value);
}
