package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The main window as solvorixApp starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    @TempDir
    File dir;

    private static JFrame frame;
    private static solvorixView view;
    private static List<Component> all;

    @BeforeAll
    static void launch() throws Exception {
        Preferences.userNodeForPackage(solvorixView.class).clear(); // default settings
        Application.launch(solvorixApp.class, new String[0]);
        frame = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f instanceof JFrame) {
                    return (JFrame) f;
                }
            }
            return null;
        });
        view = (solvorixView) solvorixApp.getApplication().getMainView();
        all = components(frame);
    }

    @Test
    @Order(1) // before any file is loaded
    void startsWithItsTextsAndShowsAnOpenedFileInTableAndChart() throws Exception {
        assertEquals("Solvorix data tool", frame.getTitle());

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
        click("averagingButton");
        assertEquals(10, view.datalist.get(0).averageOver);
        assertEquals(60, view.chartPanel.getChart().getXYPlot().getDataset().getItemCount(0));
    }

    @Test
    void aCancelledSaveKeepsTheSaveFolderAndAveragingWorks() throws Exception {
        load(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 600));
        int before = view.datalist.get(0).averageOver;
        cancelTheChooserOf((AbstractButton) named(all, "SaveButton"));
        click("averagingButton");
        assertNotEquals(before, view.datalist.get(0).averageOver);
    }

    @Test
    void previousAndNextStepByNameAlsoAfterACancelledOpen() throws Exception {
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            TestData.p2(dir, name + ".txt", "8300", "16.12.2026 10:00:00", 10);
        }
        load(new File(dir, "b.txt"));
        cancelTheChooserOf((AbstractButton) named(all, "OpenButton"));
        click("nextFileButton");
        shown(new File(dir, "c.txt"));
        click("nextFileButton");
        shown(new File(dir, "d.txt"));
        click("previousFileButton");
        shown(new File(dir, "c.txt"));
    }

    @Test
    void gainCorrectionIsOffForTheNextFile() throws Exception {
        File copy = new File(dir, "pcb24.txt");
        Files.copy(TestData.sample("pcb24.txt").toPath(), copy.toPath());
        load(TestData.sample("pcb24.txt"));
        click("gainAdjustButton");
        load(copy);
        // the last rows: LDSA 20 as measured, 8 with the selftest gain of 2.5
        XYDataset shown = view.chartPanel.getChart().getXYPlot().getDataset();
        assertEquals(20, shown.getYValue(0, shown.getItemCount(0) - 1), 1e-6);
    }

    @Test
    void optionsApplyToEveryLoadedFile() throws Exception {
        File a = TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:01", 100);
        view.doload(new File[]{a, TestData.p2(dir, "b.txt", "8301", "16.12.2026 10:00:01", 100)});
        shown(a);
        for (String option : new String[]{"alignAverageMenuItem", "timeMidnightMenuItem", "exportTimeStampMenuItem",
                "exportAuxiliaryDataMenuItem", "exportUnitsMenuItem"}) {
            click(option);
        }
        for (solvorixData d : view.datalist) {
            assertEquals(List.of(true, true, true, true, true), List.of(d.alignAverages, d.useTimeSinceMidnight,
                    d.exportTimeStamp, d.exportAuxiliaryData, d.exportUnits));
            assertEquals(d.averageOver - 1, d.rowOf(1)); // aligned to whole intervals of the clock
        }
    }

    @Test
    void openDialogFilterShowsFoldersAndFilesOfTheExtension() {
        solvorixFileFilter filter = new solvorixFileFilter("txt", "solvorix raw data files (.txt)");
        assertTrue(filter.accept(dir));
        assertTrue(filter.accept(new File(dir, "A.TXT")));
        assertFalse(filter.accept(new File(dir, "track.gpx")));
        assertFalse(filter.accept(new File(dir, "txt")));
    }

    private static void load(File f) throws Exception {
        view.doload(new File[]{f});
        shown(f);
    }

    private static void shown(File f) throws Exception {
        waitFor(() -> f.getPath().equals(view.table.getValueAt(0, 1)) ? true : null);
    }

    private static void click(String name) throws Exception {
        SwingUtilities.invokeAndWait(((AbstractButton) named(all, name))::doClick);
    }

    /** Clicks a button whose action opens a file chooser, and cancels the chooser as a user would. */
    private static void cancelTheChooserOf(AbstractButton button) throws Exception {
        SwingUtilities.invokeLater(button::doClick);
        JFileChooser chooser = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                for (Component c : w.isShowing() ? components(w) : List.<Component>of()) {
                    if (c instanceof JFileChooser) {
                        return (JFileChooser) c;
                    }
                }
            }
            return null;
        });
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        SwingUtilities.invokeAndWait(() -> { }); // the action has ended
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
