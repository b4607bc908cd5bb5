package solvorix;

import javax.swing.JFrame;

import org.jdesktop.application.ResourceMap;

/**
 * Title, version, vendor and description of the program, from the application resources.
 */
public class AboutBox extends HelpBox {

    public AboutBox(JFrame parent) {
        super(parent, false);
    }

    @Override
    String text(ResourceMap r) {
        return r.getString("text", r.getString("Application.title"), r.getString("Application.version"),
                r.getString("Application.vendor"), r.getString("Application.description"));
    }
}
