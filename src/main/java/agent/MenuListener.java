package agent;

/**
 * Hears the choice made on a ChoiceForm: which form (kind), OK or Back (group), and the row.
 */
public interface MenuListener {
	public void onHistoryAction(int kind, int group, int item, String text);
}
