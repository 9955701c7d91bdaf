/*
 * Callback through which a ChatCanvas reports the newly selected item index.
 */
package agent;

public interface SelectionListener {
	public void onSelected( ChatCanvas currentList, int selItem, boolean notify );
}
