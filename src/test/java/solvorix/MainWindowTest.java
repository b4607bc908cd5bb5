/*
 * Starts the whole application once for the class and drives its main window as a user would:
 * buttons and menu items are found by name or text in a component list collected at launch and
 * clicked with doClick on the event thread, while results that show up later are polled with
 * waitFor. All tests share the one window, view and list of loaded files; the first is ordered to
 * see the window before any load, and the others load what they check. A handler collects what the
 * event thread throws, and the cancelled-chooser helper requires that list to stay empty.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.ValueAxis;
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

    /**
     * A fresh folder per test, while the window and its state last across tests.
     */
    @TempDir
    File dir;

    private static JFrame frame;
    private static solvorixView view;
    /**
     * Every component of the frame, menu items included, as found right after launch; dialogs
     * opened later are searched separately.
     */
    private static List<Component> all;
    /** What the event thread threw. */
    private static final List<Throwable> uncaught = new ArrayList<>();

    @BeforeAll
    static void launch() throws Exception {
        // Set before launch, so an exception no code catches on the event thread lands in
        // uncaught.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // Clearing the stored settings makes each run start from the same defaults, which the
        // first test's 5 s averaging relies on.
        Preferences.userNodeForPackage(solvorixView.class).clear(); // default settings
        Application.launch(solvorixApp.class, new String[0]);
        // The frame may not be showing yet when launch returns, so the test polls for a showing
        // JFrame.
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

    /**
     * Runs first because it checks the window with nothing loaded; tests without an order run
     * after it.
     */
    @Test
    @Order(1) // before any file is loaded
    void startsWithItsTextsAndShowsAnOpenedFileInTableAndChart() throws Exception {
        assertEquals("Solvorix data tool", frame.getTitle());

        int buttons = 0;
        for (Component c : all) {
            // Toolbar buttons are those whose parent is a JToolBar; each needs a text and a
            // tooltip, and there must be 26.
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

        // with nothing loaded: Next, and align averages on and off again, do nothing
        click("nextFileButton");
        // invokeAndWait rethrows, wrapped, what an action throws, so these clicks fail the test if
        // an action breaks with nothing loaded; clicking align twice leaves the option as it was.
        click("alignAverageMenuItem");
        click("alignAverageMenuItem");
        // a GPS track highlighted, then Cancel: no track
        File track = new File(dir, "t.gpx");
        Files.writeString(track.toPath(), "<gpx><trk><trkseg><trkpt lat=\"47\" lon=\"8\"></trkpt></trkseg></trk></gpx>");
        // The track file exists but the chooser is cancelled, so no GPS list may be set.
        cancelTheChooserOf((AbstractButton) named(all, "GPSMenuItem"), track);
        assertEquals(null, view.gpslist);

        // File > KMZ with nothing loaded says what is missing
        JMenuItem kmz = (JMenuItem) named(all, "KMLMenuItem");
        SwingUtilities.invokeAndWait(kmz::doClick);
        // The message is looked for among the labels collected at launch, so it must show in a
        // label of the main window itself.
        assertTrue(all.stream().anyMatch(c -> c instanceof JLabel
                && "You need to load both solvorix and GPS data for KMZ export".equals(((JLabel) c).getText())));

        File file = TestData.p2(dir, "a_8300.txt", "8300", "16.12.2026 10:00:00", 600);
        view.doload(new File[]{file});
        // Polls until the serial shows in the table and a chart exists, as both fill after doload.
        waitFor(() -> "8300".equals(view.table.getValueAt(3, 1)) && view.chartPanel != null ? true : null);
        // Rows 0 to 3 of the table's second column hold the path, start date, start time and
        // serial.
        assertEquals(file.getPath(), view.table.getValueAt(0, 1));
        assertEquals("16.12.2026", view.table.getValueAt(1, 1));
        assertEquals("10:00:00", view.table.getValueAt(2, 1));
        assertEquals("LDSA", view.chartPanel.getChart().getTitle().getText());
        // 600 rows of 1 s in 5 s averages, the interval the window starts with
        assertEquals(120, view.chartPanel.getChart().getXYPlot().getDataset().getItemCount(0));

        // the averaging button takes every loaded file to the next interval
        click("averagingButton");
        // The interval goes from 5 s to 10 s, halving the chart to 60 points.
        assertEquals(10, view.datalist.get(0).averageOver);
        assertEquals(60, view.chartPanel.getChart().getXYPlot().getDataset().getItemCount(0));
    }

    /**
     * The cancelled save must not throw, which the helper checks through uncaught, and the
     * averaging button must still change the interval afterwards.
     */
    @Test
    void aCancelledSaveKeepsTheSaveFolderAndAveragingWorks() throws Exception {
        load(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 600));
        int before = view.datalist.get(0).averageOver;
        cancelTheChooserOf((AbstractButton) named(all, "SaveButton"), new File(dir, "out.txt"));
        click("averagingButton");
        assertNotEquals(before, view.datalist.get(0).averageOver);
    }

    @Test
    void previousAndNextStepByNameAlsoAfterACancelledOpen() throws Exception {
        // Stepping to the next or previous file goes by name, a to e.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            TestData.p2(dir, name + ".txt", "8300", "16.12.2026 10:00:00", 10);
        }
        load(new File(dir, "b.txt"));
        // Highlighting e in a cancelled open dialog must not change the current file: next still
        // goes from b to c.
        cancelTheChooserOf((AbstractButton) named(all, "OpenButton"), new File(dir, "e.txt"));
        click("nextFileButton");
        shown(new File(dir, "c.txt"));
        click("nextFileButton");
        shown(new File(dir, "d.txt"));
        click("previousFileButton");
        shown(new File(dir, "c.txt"));
    }

    @Test
    void gainCorrectionIsOffForTheNextFile() throws Exception {
        // The copy has the same content under another path, so the second load is a different file
        // with the same data.
        File copy = new File(dir, "pcb24.txt");
        Files.copy(TestData.sample("pcb24.txt").toPath(), copy.toPath());
        load(TestData.sample("pcb24.txt"));
        click("gainAdjustButton");
        load(copy);
        // the last rows: LDSA 20 as measured, 8 with the selftest gain of 2.5
        XYDataset shown = view.chartPanel.getChart().getXYPlot().getDataset();
        // The gain button was pressed for the first file only, so the new file's last LDSA must
        // read 20 as measured, not 8.
        assertEquals(20, shown.getYValue(0, shown.getItemCount(0) - 1), 1e-6);
    }

    @Test
    void optionsApplyToEveryLoadedFile() throws Exception {
        // Both files start 1 s past a whole minute, so aligned averages come out one row short at
        // the start.
        File a = TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:01", 100);
        view.doload(new File[]{a, TestData.p2(dir, "b.txt", "8301", "16.12.2026 10:00:01", 100)});
        shown(a);
        // Each item is clicked once, turning its option on from the cleared defaults.
        for (String option : new String[]{"alignAverageMenuItem", "timeMidnightMenuItem", "exportTimeStampMenuItem",
                "exportAuxiliaryDataMenuItem", "exportUnitsMenuItem"}) {
            click(option);
        }
        for (solvorixData d : view.datalist) {
            assertEquals(List.of(true, true, true, true, true), List.of(d.alignAverages, d.useTimeSinceMidnight,
                    d.exportTimeStamp, d.exportAuxiliaryData, d.exportUnits));
            // With averages of n seconds and the clock 1 s past a whole interval, the first
            // average holds n − 1 rows; for n = 10, rows 0 to 8 cover seconds 1 to 9 and row 9
            // starts the second.
            assertEquals(d.averageOver - 1, d.rowOf(1)); // aligned to whole intervals of the clock
        }
    }

    @Test
    void logScaleStartsAtATenthForDataReachingZero() throws Exception {
        // LDSA is 0 for the first 300 s and 10 after, so the data reaches a value a log axis
        // cannot show.
        load(TestData.write(dir, "z.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"), "time\tLDSA", 600,
                i -> i + "\t" + (i < 300 ? 0 : 10)));
        // The log item is found by its text.
        JMenuItem log = (JMenuItem) all.stream().filter(c -> c instanceof JMenuItem
                && "log y scale".equals(((JMenuItem) c).getText())).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(log::doClick);
        ValueAxis axis = view.chartPanel.getChart().getXYPlot().getRangeAxis();
        // The bounds are read while the log axis is shown; axis still holds that axis object after
        // switching back, so the type check after it sees the log axis. The range must run from
        // 0.1 to the top value 10.
        double[] range = {axis.getLowerBound(), axis.getUpperBound()};
        SwingUtilities.invokeAndWait(log::doClick); // back to linear
        assertTrue(axis instanceof LogarithmicAxis);
        assertArrayEquals(new double[]{0.1, 10}, range, 1e-9);
    }

    @Test
    void clockDialogKeepsTheAlignAllResultOfEveryFile() throws Exception {
        // The three files hold the same random-walk signal by row, the second labelled 60 s later,
        // so crosscorrelation finds 60 s between it and each of the others.
        double[] signal = TestData.randomWalk(1900);
        File[] files = new File[3];
        String[] starts = {"10:00:00", "10:01:00", "10:00:00"}; // the second clock runs 60 s ahead
        for (int f = 0; f < 3; f++) {
            files[f] = TestData.write(dir, f + ".txt", TestData.p2Header("83" + f, "16.12.2026 " + starts[f]),
                    "time\tLDSA", 1800, i -> i + "\t" + signal[i]);
        }
        view.doload(files);
        shown(files[0]);
        // Queued without waiting for it, so the test thread can go on to find the dialog, a
        // showing window that holds a combo box.
        SwingUtilities.invokeLater(((AbstractButton) named(all, "clockMenuItem"))::doClick);
        List<Component> dialog = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                List<Component> in = w.isShowing() ? components(w) : List.of();
                if (in.stream().anyMatch(c -> c instanceof JComboBox)) {
                    return in;
                }
            }
            return null;
        });
        JComboBox<?> fileBox = (JComboBox<?>) dialog.stream().filter(c -> c instanceof JComboBox).findFirst().orElseThrow();
        JTextField seconds = (JTextField) dialog.stream().filter(c -> c instanceof JTextField).findFirst().orElseThrow();
        // against the second file, the first and third run 60 s behind
        SwingUtilities.invokeAndWait(button(dialog, "Align all to the reference")::doClick);
        // After aligning all, selecting the third file must show its offset of 60 s.
        SwingUtilities.invokeAndWait(() -> fileBox.setSelectedIndex(2));
        assertEquals("60", seconds.getText());
        SwingUtilities.invokeAndWait(button(dialog, "OK")::doClick);
        // Both the first and the third file must keep 60 s after OK, not only the one selected.
        waitFor(() -> view.datalist.get(2).clockOffset == 60 ? true : null);
        assertEquals(60, view.datalist.get(0).clockOffset);
    }

    @Test
    void openDialogFilterShowsFoldersAndFilesOfTheExtension() {
        solvorixFileFilter filter = new solvorixFileFilter("txt", "solvorix raw data files (.txt)");
        // Folders pass and the extension matches in any case; a file named just txt fails, as the
        // name must end in a dot and the extension.
        assertTrue(filter.accept(dir));
        assertTrue(filter.accept(new File(dir, "A.TXT")));
        assertFalse(filter.accept(new File(dir, "track.gpx")));
        assertFalse(filter.accept(new File(dir, "txt")));
    }

    private static void load(File f) throws Exception {
        // Loads one file and waits until the table shows its path.
        view.doload(new File[]{f});
        shown(f);
    }

    private static void shown(File f) throws Exception {
        // waitFor takes null as not yet, so a condition that only tests something returns true or
        // null.
        waitFor(() -> f.getPath().equals(view.table.getValueAt(0, 1)) ? true : null);
    }

    private static void click(String name) throws Exception {
        // invokeAndWait waits for the action and rethrows, wrapped, what it throws.
        SwingUtilities.invokeAndWait(((AbstractButton) named(all, name))::doClick);
    }

    /** Clicks a button whose action opens a file chooser, highlights a file and cancels as a user would. */
    private static void cancelTheChooserOf(AbstractButton button, File highlighted) throws Exception {
        // Queued without waiting, since the chooser opens inside the click and keeps it running
        // until closed; meanwhile the test thread polls for the showing JFileChooser.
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
        // Selecting the file highlights it as a user would, then cancelSelection acts like the
        // Cancel button.
        SwingUtilities.invokeAndWait(() -> chooser.setSelectedFiles(new File[]{highlighted}));
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        SwingUtilities.invokeAndWait(() -> { }); // the action has ended
        // Anything the action threw after the cancel reached the default handler, so the list must
        // still be empty.
        assertEquals(List.of(), uncaught);
    }

    private static AbstractButton button(List<Component> in, String text) {
        // The first button with the given text; orElseThrow fails the test if there is none.
        return (AbstractButton) in.stream().filter(c -> c instanceof AbstractButton
                && text.equals(((AbstractButton) c).getText())).findFirst().orElseThrow();
    }

    private static List<Component> components(Container root) {
        List<Component> out = new ArrayList<>();
        // A JMenu keeps its items in its popup, so getMenuComponents reaches them; the walk is
        // depth-first, each parent before its children.
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            out.add(c);
            if (c instanceof Container) {
                out.addAll(components((Container) c));
            }
        }
        return out;
    }

    private static Component named(List<Component> all, String name) {
        // The first component of that name; orElseThrow fails the test if there is none.
        return all.stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        // Up to 300 polls 100 ms apart, about 30 s, returning the first non-null value; on timeout
        // an AssertionError fails the test.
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
