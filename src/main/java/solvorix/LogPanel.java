package solvorix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Shows log messages of the application logger in a scrolling panel together with their
 *  time. Errors get a prefix.
 */
final class LogPanel extends Handler {

    /** To indent the following lines of a multi line message to the message itself. */
    private static final String INDENT = "         ";

    private final JTextArea area;
    private final Formatter parameters = new SimpleFormatter();
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");

    private LogPanel(JTextArea area) {
        this.area = area;
        // Only INFO and above reach the panel.
        setLevel(Level.INFO);
    }

    /** Installs the panel on the application logger. */
    static void install(JTextArea area) {
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Attached to the "solvorix" logger, so records from its child loggers arrive through
        // parent handlers.
        Logger.getLogger("solvorix").addHandler(new LogPanel(area));
    }

    @Override
    public synchronized void publish(LogRecord r) {
        if (!isLoggable(r)) {
            return;
        }
        // formatMessage fills in record parameters, and a null message becomes empty.
        String text = r.getMessage() == null ? "" : parameters.formatMessage(r);
        if (r.getThrown() != null) {
            // The throwable appears through its toString, without a stack trace.
            text += (text.isEmpty() ? "" : ": ") + r.getThrown();
        }
        if (r.getLevel().intValue() >= Level.SEVERE.intValue()) {
            text = "Error: " + text;
        }
        String entry = clock.format(new Date(r.getMillis())) + "  " + text.replace("\n", "\n" + INDENT) + "\n";
        // publish may run on any thread, so the text area is only touched on the event thread. The
        // entry is built beforehand.
        SwingUtilities.invokeLater(() -> {
            area.append(entry);
            area.setCaretPosition(area.getDocument().getLength());
        });
    }

    /**
     * Nothing is buffered, so there is nothing to flush or release.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
