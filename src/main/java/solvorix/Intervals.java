/*
 * Keeps the user's named time ranges, draws them as translucent bands on a JFreeChart plot and
 * tabulates per-device statistics for them. mark asks for a name and appends to list, and
 * addMarkers reads list in order, so an interval's position decides its band color. showStatistics
 * runs stats for the zoomed range and then for every marked range, shows the results in a modal
 * dialog with copy and clear buttons, and reports whether list was cleared. Ranges are
 * milliseconds since the epoch, while the sample callback gives seconds from the device's start
 * date, which stats converts.
 */
package solvorix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/** Time intervals the user has marked on the plots: name and range, statistics over any of
 *  the visible views and the way they are drawn.
 */
final class Intervals {

    /**
     * A named range; the constructor does not check that from is below to.
     */
    static final class Interval {
        final String label;
        /** Time range, in milliseconds since the epoch. */
        final double from;
        final double to;

        Interval(String label, double from, double to) {
            this.label = label;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Fields other than n stay NaN when no sample fell in the range, and number() then prints them
     * as empty cells.
     */
    static final class Stats {
        int n;
        double mean = Double.NaN;
        double median = Double.NaN;
        double p10 = Double.NaN;
        double p90 = Double.NaN;
        double min = Double.NaN;
        double max = Double.NaN;
    }

    /**
     * The fourth argument is alpha, so the bands stay translucent over the grid; addMarkers cycles
     * through them by index.
     */
    private static final Color[] BAND_COLORS = {
            new Color(255, 200,   0,  50),
            new Color(  0, 180, 255,  45),
            new Color(120, 220,   0,  50),
            new Color(255,  80, 160,  40),
            new Color(160, 100, 255,  45),
            new Color(  0, 200, 160,  45),
    };

    /**
     * Insertion order sets each band's color and the default name offered by mark.
     */
    final List<Interval> list = new ArrayList<>();

    /** Statistics of one curve (state) of one device within a time range. */
    static Stats stats(solvorixData d, int state, boolean showAll, double from, double to) {
        // The collect callback gives t in seconds after this start time, so tMs = t0 + t * 1000
        // puts the sample on the same millisecond scale as from and to.
        long t0 = d.convertStartDateToCalendar().getTimeInMillis();
        // Single-element arrays let the lambda replace the buffer and advance the count, since
        // captured locals must be effectively final.
        double[][] values = {new double[1024]};
        int[] n = {0};
        PlotData.collect(d, state, showAll, false, (k, t, v) -> {
            double tMs = t0 + t * 1000.0;
            // Only curve k == 0 is used, NaN and infinite values are dropped, and both range ends
            // are inclusive.
            if (k != 0 || Double.isNaN(v) || Double.isInfinite(v) || tMs < from || tMs > to) {
                return;
            }
            // The buffer doubles when full, e.g. the 1025th sample grows it from 1024 to 2048
            // slots.
            if (n[0] == values[0].length) {
                values[0] = Arrays.copyOf(values[0], 2 * n[0]);
            }
            values[0][n[0]++] = v;
        });
        Stats s = new Stats();
        s.n = n[0];
        if (s.n == 0) {
            return s;
        }
        // Trimmed to the real count and sorted, so min and max can be read from the two ends and
        // quantile gets ordered data.
        double[] v = Arrays.copyOf(values[0], s.n);
        Arrays.sort(v);
        // n is above zero here, so average() always has a value.
        s.mean = Arrays.stream(v).average().getAsDouble();
        s.median = DailyProfile.quantile(v, 0.5);
        s.p10 = DailyProfile.quantile(v, 0.1);
        s.p90 = DailyProfile.quantile(v, 0.9);
        s.min = v[0];
        s.max = v[v.length - 1];
        return s;
    }

    /** Draws all marked intervals as band markers on a plot. */
    void addMarkers(XYPlot plot) {
        for (int i = 0; i < list.size(); i++) {
            Interval in = list.get(i);
            IntervalMarker m = new IntervalMarker(in.from, in.to);
            // Colors repeat after six intervals, e.g. i = 6 gets the first color again.
            m.setPaint(BAND_COLORS[i % BAND_COLORS.length]);
            m.setLabel(in.label);
            m.setLabelFont(new Font(Font.DIALOG, Font.BOLD, 12));
            m.setLabelPaint(Color.GRAY);
            m.setLabelAnchor(RectangleAnchor.TOP_LEFT);
            m.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            // The background layer puts the band behind the data series.
            plot.addDomainMarker(m, Layer.BACKGROUND);
        }
    }

    /** Asks for a name and adds the interval. */
    boolean mark(Component parent, double from, double to) {
        // The default text is the next number, e.g. "Interval 3" when two exist; Cancel returns
        // null.
        String label = JOptionPane.showInputDialog(parent,
                "Name of the interval\n" + time(from) + " - " + time(to),
                "Interval " + (list.size() + 1));
        // Cancel or a blank name adds nothing and returns false.
        if (label == null || label.trim().isEmpty()) {
            return false;
        }
        list.add(new Interval(label.trim(), from, to));
        return true;
    }

    /** Shows the statistics of all marked intervals - plus the currently visible range - for
     *  the plot that is drawn right now.
     *  @return true if all intervals were removed
     */
    boolean showStatistics(Component parent, List<solvorixData> files, int state, boolean showAll,
            double zoomFrom, double zoomTo) {
        PlotData.View view = PlotData.view(state);
        String unit = PlotData.displayUnit(view.yAxis);
        String[] columns = {"Interval", "From", "To", "Device", "n", "Mean", "Median", "10 %", "90 %", "Min", "Max"};
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // The zoomed range comes first so its rows head the table; its label is also what the
        // remove button uses to keep those rows.
        List<Interval> ranges = new ArrayList<>();
        ranges.add(new Interval("zoomed range", zoomFrom, zoomTo));
        ranges.addAll(list);
        for (Interval in : ranges) {
            for (solvorixData d : XYComparisonView.comparable(files)) {
                // Devices without data for this view, or with no samples in the range, add no row,
                // so a range may have no row at all.
                if (!PlotData.hasData(view, d)) {
                    continue;
                }
                Stats s = stats(d, state, showAll, in.from, in.to);
                if (s.n == 0) {
                    continue;
                }
                model.addRow(new Object[]{in.label, time(in.from), time(in.to),
                        XYComparisonView.name(d), s.n,
                        number(s.mean), number(s.median), number(s.p10), number(s.p90),
                        number(s.min), number(s.max)});
            }
        }
        JTable table = new JTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One width per column, matching the eleven entries of columns.
        int[] widths = {110, 120, 120, 260, 60, 80, 80, 80, 80, 80, 80};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        JScrollPane scroll = new JScrollPane(table);
        // Height is 60 plus 22 per row, capped at 400, e.g. 5 rows give 170 while 16 rows would
        // give 412 and are held to 400.
        scroll.setPreferredSize(new java.awt.Dimension(900,
                Math.min(400, 60 + 22 * model.getRowCount())));
        scroll.setBorder(BorderFactory.createTitledBorder(view.caption + " [" + unit + "]"));

        JButton copy = new JButton("Copy table");
        copy.addActionListener((e) -> {
            // Copies as tab-separated text headed by caption and unit, so it pastes into
            // spreadsheet columns.
            StringBuilder sb = new StringBuilder(view.caption + " [" + unit + "]\n");
            sb.append(String.join("\t", columns)).append('\n');
            for (int r = 0; r < model.getRowCount(); r++) {
                for (int c = 0; c < columns.length; c++) {
                    sb.append(c > 0 ? "\t" : "").append(model.getValueAt(r, c));
                }
                sb.append('\n');
            }
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(sb.toString()), null);
        });
        JButton remove = new JButton("Remove all intervals");
        remove.setEnabled(!list.isEmpty());
        // A one-element array lets the listener set the flag; showMessageDialog blocks until the
        // dialog closes, so the value is final when returned.
        final boolean[] removed = {false};
        remove.addActionListener((e) -> {
            list.clear();
            removed[0] = true;
            remove.setEnabled(false);
            // Rows are removed from the bottom up so the indices of rows not yet visited do not
            // shift.
            for (int r = model.getRowCount() - 1; r >= 0; r--) {
                if (!"zoomed range".equals(model.getValueAt(r, 0))) {
                    model.removeRow(r);
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(copy);
        buttons.add(remove);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(parent, panel, "Statistics", JOptionPane.PLAIN_MESSAGE);
        // True only if the remove button cleared list while the dialog was open.
        return removed[0];
    }

    private static String time(double millis) {
        // Uses the default time zone; the cast drops fractions of a millisecond.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date((long) millis));
    }

    private static String number(double v) {
        if (Double.isNaN(v)) {
            return "";
        }
        double a = Math.abs(v);
        // Fewer decimals for larger magnitudes, e.g. 12.3456 uses "0.00" and gives 12.35, while
        // 0.012345 uses "0.####" and gives 0.0123.
        String pattern = a == 0 ? "0" : a >= 1000 ? "0" : a >= 100 ? "0.0" : a >= 10 ? "0.00"
                : a >= 1 ? "0.000" : "0.####";
        // Default-locale symbols, so the decimal separator may be a comma.
        return new java.text.DecimalFormat(pattern,
                java.text.DecimalFormatSymbols.getInstance(Locale.getDefault())).format(v);
    }
}
