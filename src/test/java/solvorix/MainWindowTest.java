package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window as solvorixApp starts it. */
class MainWindowTest {

    @TempDir
    File dir;

    @Test
    void startsWithItsTextsAndShowsAnOpenedFileInTableAndChart() throws Exception {
        Preferences.userNodeForPackage(solvorixView.class).clear(); // default settings
        Application.launch(solvorixApp.class, new String[0]);
        JFrame frame = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f instanceof JFrame) {
                    return (JFrame) f;
                }
            }
            return null;
        });
        solvorixView view = (solvorixView) solvorixApp.getApplication().getMainView();
        assertEquals("Solvorix data tool", frame.getTitle());

        List<Component> all = components(frame);
        int buttons = 0;
        for (Component c : all) {
            if (c instanceof AbstractButton && c.getParent() instanceof JToolBar) {
                assertNotNull(((AbstractButton) c).getText(), c.getName());
                assertNotNull(((AbstractButton) c).getToolTipText(), c.getName());
                buttons++;
            }
        }
        assertEquals(26, buttons);
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = frame.getJMenuBar().getMenu(m);
            assertNotNull(menu.getText());
            for (Component item : menu.getMenuComponents()) {
                if (item instanceof JMenuItem) {
                    assertNotNull(((JMenuItem) item).getText(), item.getName());
                }
            }
        }

        // File > KMZ with nothing loaded says what is missing
        JMenuItem kmz = (JMenuItem) named(all, "KMLMenuItem");
        SwingUtilities.invokeAndWait(kmz::doClick);
        assertTrue(all.stream().anyMatch(c -> c instanceof JLabel
                && "You need to load both solvorix and GPS data for KMZ export".equals(((JLabel) c).getText())));

        File file = TestData.p2(dir, "a_8300.txt", "8300", "16.12.2026 10:00:00", 600);
        view.doload(new File[]{file});
        waitFor(() -> "8300".equals(view.table.getValueAt(3, 1)) && view.chartPanel != null ? true : null);
        assertEquals(file.getPath(), view.table.getValueAt(0, 1));
        assertEquals("16.12.2026", view.table.getValueAt(1, 1));
        assertEquals("10:00:00", view.table.getValueAt(2, 1));
        assertEquals("LDSA", view.chartPanel.getChart().getTitle().getText());
        // 600 rows of 1 s in 5 s averages, the interval the window starts with
        assertEquals(120, view.chartPanel.getChart().getXYPlot().getDataset().getItemCount(0));

        // the averaging button takes every loaded file to the next interval
        SwingUtilities.invokeAndWait(((AbstractButton) named(all, "averagingButton"))::doClick);
        assertEquals(10, view.datalist.get(0).averageOver);
        assertEquals(60, view.chartPanel.getChart().getXYPlot().getDataset().getItemCount(0));
    }

    @Test
    void openDialogFilterShowsFoldersAndFilesOfTheExtension() {
        solvorixFileFilter filter = new solvorixFileFilter("txt", "solvorix raw data files (.txt)");
        assertTrue(filter.accept(dir));
        assertTrue(filter.accept(new File(dir, "A.TXT")));
        assertFalse(filter.accept(new File(dir, "track.gpx")));
        assertFalse(filter.accept(new File(dir, "txt")));
    }

    private static List<Component> components(Container root) {
        List<Component> out = new ArrayList<>();
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            out.add(c);
            if (c instanceof Container) {
                out.addAll(components((Container) c));
            }
        }
        return out;
    }

    private static Component named(List<Component> all, String name) {
        return all.stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
