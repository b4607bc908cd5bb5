package solvorix;

import javax.swing.JFrame;

/**
 * The GPS help: how a GPX track is loaded and exported (resources/GPShelpBox.properties).
 */
public class GPShelpBox extends HelpBox {

    public GPShelpBox(JFrame parent, boolean modal) {
        super(parent, modal);
    }
}
