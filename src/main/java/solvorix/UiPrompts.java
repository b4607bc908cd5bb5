package solvorix;

import javax.swing.JOptionPane;

/**
 * Where the core classes show a message to the user or ask a yes/no
 * question. By default Swing dialogs are used; another handler can be set.
 */
public final class UiPrompts {
	public interface Handler {
		void message(String message, String title);
		/** a yes/no question */
		boolean confirm(String message, String title);
	}

	/**
	 * The default uses Swing dialogs with no parent window, and every message uses the warning
	 * icon.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void message(String message, String title) {
			JOptionPane.showMessageDialog(null, message, title,
					JOptionPane.WARNING_MESSAGE);
		}

		@Override
		public boolean confirm(String message, String title) {
			// Closing the dialog counts as no.
			return JOptionPane.showConfirmDialog(null, message, title,
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		}
	};

	private UiPrompts() {
	}

	/**
	 * Replaces the handler for all later calls from every class.
	 */
	public static void setHandler(Handler h) {
		handler = h;
	}

	public static void message(String message, String title) {
		handler.message(message, title);
	}

	/** a yes/no question, answered by the current handler */
	public static boolean confirm(String message, String title) {
		return handler.confirm(message, title);
	}
}
