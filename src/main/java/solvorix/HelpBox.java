package solvorix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * A dialog that shows one text and a button that closes it. Title and text are the resources
 * "title" and "text" of the class that is made (resources/HelpBox.properties,
 * GPShelpBox.properties, ...); the dialogs that extend this one can build their text.
 */
public class HelpBox extends JDialog {

    public HelpBox(JFrame parent, boolean modal) {
        super(parent, modal);
        // The chain reaches from the made class up to HelpBox, so every box finds closeButton.text.
        ResourceMap r = Application.getInstance(solvorixApp.class).getContext()
                .getResourceMap(getClass(), HelpBox.class);
        setTitle(r.getString("title"));
        JTextArea area = new JTextArea(text(r), 24, 72);
        area.setName("textArea");
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JButton close = new JButton(r.getString("closeButton.text"));
        close.setName("closeButton");
        close.addActionListener(e -> dispose());
        getRootPane().setDefaultButton(close);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        add(new JScrollPane(area), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** The text shown in the dialog. */
    String text(ResourceMap r) {
        return r.getString("text");
    }
}
