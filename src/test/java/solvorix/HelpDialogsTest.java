/*
 * Builds each help dialog on the event thread, shows it, finds its text area by searching the
 * component tree, checks a known piece of text, then clicks the root pane's default button and
 * checks the dialog is gone. A second test checks the layout of the status-bit text ErrorBox
 * builds from StatusBits.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The dialogs of the Help menu open with their text and close with their button. */
class HelpDialogsTest {

    @Test
    void eachDialogShowsItsTextAndCloses() throws Exception {
        // Swing components are made and shown only through invokeAndWait, so the test thread waits
        // for each step.
        HelpBox[] boxes = new HelpBox[4];
        SwingUtilities.invokeAndWait(() -> {
            boxes[0] = new AboutBox(null);
            boxes[1] = new HelpBox(null, false);
            boxes[2] = new GPShelpBox(null, false);
            boxes[3] = new ErrorBox(null, false);
        });
        // One snippet per box, in the order built; the error box's snippet comes from StatusBits,
        // so the test follows that table.
        String[] expected = {"Version 1.43", "File > Open", "File > GPS", StatusBits.P2.message(9)};
        for (int k = 0; k < boxes.length; k++) {
            HelpBox box = boxes[k];
            SwingUtilities.invokeAndWait(() -> box.setVisible(true));
            assertTrue(box.isShowing());
            assertTrue(find(box, JTextArea.class).getText().contains(expected[k]), expected[k]);
            // The default button is HelpBox's close button, whose action disposes the dialog.
            SwingUtilities.invokeAndWait(box.getRootPane().getDefaultButton()::doClick);
            assertFalse(box.isShowing());
        }
        assertTrue(boxes[0].getTitle().length() > 0);
        String about = find(boxes[0], JTextArea.class).getText();
        assertTrue(about.startsWith("Solvorix data tool") && about.contains("Acme Instruments"), about);
    }

    @Test
    void errorCodesListTheNamedBitsOfEachFamilyWithTheirAdvice() throws Exception {
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = find(new ErrorBox(null, false), JTextArea.class).getText());
        String t = text[0];
        // A named bit is a two-wide number, two spaces and its message, then an advice line
        // indented before an arrow.
        assertTrue(t.contains(" 9  " + StatusBits.P2.message(9) + "\n      -> " + StatusBits.P2.advice(9)));
        // Each family's heading follows a blank line.
        assertTrue(t.contains("\n\nSolvorix\n 0  " + StatusBits.P1.message(0)));
        assertTrue(t.contains("25  " + StatusBits.OLS.message(25)));
        // bits a family does not name are left out
        assertFalse(t.contains("Error bit 13 set"));
        // The intro and the three families are separated by one blank line each, so splitting on
        // blank lines gives four pieces.
        assertEquals(3, t.split("\n\n").length - 1);
    }

    /**
     * Depth-first search; the first match in component order wins, and null means none.
     */
    private static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
