/*
 * Callback through which OptionMenu reports a chosen Label with its key code and action.
 */
package game;

public interface ItemActionListener {
	public void onItemAction(Label item, int keyCode, int action);
}
