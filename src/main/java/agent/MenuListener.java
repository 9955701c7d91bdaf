package agent;

/**
 * Hears the choice made on a ChoiceForm: which form (kind), OK or Back (action), and the row.
 */
public interface MenuListener {
	public void onChoice(int kind, int action, int item, String text);
}
