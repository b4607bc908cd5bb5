package solvorix;

/*
 * interface, contains only one callback. Used to pass text messages on,
 * e.g. to display them in the GUI.
 */
public interface TextCallBack {
	public void notify(String message);
}
