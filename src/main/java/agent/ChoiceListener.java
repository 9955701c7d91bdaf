package agent;

public interface ChoiceListener {
	public void onSelected( ChatCanvas currentList, int selItem, boolean notify );
}
