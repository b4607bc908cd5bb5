package solvorix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Dialog for the XY comparison, plus everything that belongs to presentation: the
 * combo-box entries, the choice of the reference file, the chart lines and the
 * titles. The actual computation is in {@link XYComparison}.
 */
final class XYComparisonView
{
    /** What the dialog was answered with. */
    static final class Choice
    {
        final solvorixData reference;
        final int quantity;

        Choice(solvorixData reference, int quantity)
        {
            this.reference = reference;
            this.quantity = quantity;
        }
    }

    private XYComparisonView() {}

    /** Only time-series files are comparable. */
    static List<solvorixData> comparable(List<solvorixData> all)
    {
        List<solvorixData> files = new ArrayList<solvorixData>();
        for (solvorixData f : all)
        {
            if (f.isTimeSeries())
                files.add(f);
        }
        return files;
    }

    /** File versions of reference instruments, preferred as the default reference. */
    static boolean isReferenceInstrument(solvorixData f)
    {
        switch (f.fileVersion)
        {
            case solvorixData.FILEVERSION_NANOSCAN:
            case solvorixData.FILEVERSION_CPC_3750:
            case solvorixData.FILEVERSION_SMPS_PSI:
            case solvorixData.FILEVERSION_CPC:
            case solvorixData.FILEVERSION_SMPS:
                return true;
            default:
                return false;
        }
    }

    /** Display name: serial number plus file name, or the file name alone. */
    static String name(solvorixData f)
    {
        // A null or blank serial number falls back to the file name alone.
        String serial = f.SerialNumber == null ? "" : f.SerialNumber.trim();
        return serial.isEmpty() ? f.FileName : "SN " + serial + " (" + f.FileName + ")";
    }

    /** View-derived label. */
    private static String quantityLabel(int state)
    {
        PlotData.View v = PlotData.view(state);
        return v.caption + " [" + PlotData.displayUnit(v.yAxis) + "]";
    }

    /** QUANTITIES entries at least one other comparable file also has. */
    private static List<Integer> quantities(solvorixData reference, List<solvorixData> files)
    {
        List<Integer> out = new ArrayList<Integer>();
        // The QUANTITIES order is kept, and the break adds each state at most once.
        for (int state : XYComparison.QUANTITIES)
        {
            for (solvorixData f : files)
            {
                if (f != reference && XYComparison.commonQuantities(reference, f).contains(state))
                {
                    out.add(state);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Asks for the reference and the quantity. The first reference instrument is
     * preselected as reference, otherwise {@code current}, otherwise the first
     * candidate. The reference decides which quantities we offer - they are what
     * can be compared with it - hence the quantity box follows the reference box.
     *
     * @return the choice, or null when cancelled or when there is nothing to compare
     */
    static Choice ask(Component parent, List<solvorixData> all, solvorixData current, int currentState)
    {
        List<solvorixData> files = comparable(all);
        // Fewer than two time-series files leave nothing to compare against.
        if (files.size() < 2)
        {
            JOptionPane.showMessageDialog(parent,
                    "Load at least two files to compare them.", "XY comparison",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        String[] names = new String[files.size()];
        // indexOf gives -1 when current is null or not a time-series file, so the fallback is the
        // first candidate.
        int preselected = Math.max(0, files.indexOf(current));
        for (int i = 0; i < files.size(); i++)
            names[i] = name(files.get(i));
        // A reference instrument wins over the current file.
        for (int i = 0; i < files.size(); i++)
        {
            if (isReferenceInstrument(files.get(i)))
            {
                preselected = i;
                break;
            }
        }
        JComboBox<String> referenceBox = new JComboBox<>(names);
        referenceBox.setSelectedIndex(preselected);
        JComboBox<String> quantityBox = new JComboBox<>();
        // Combo index i maps to shown.get(i). The lambda refills this list, so it must stay the
        // same object.
        final List<Integer> shown = new ArrayList<Integer>();
        Runnable fillQuantities = () ->
        {
            solvorixData ref = files.get(referenceBox.getSelectedIndex());
            // Keep the user's choice when the new reference offers it as well.
            Object previous = quantityBox.getSelectedItem();
            shown.clear();
            shown.addAll(quantities(ref, files));
            DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
            for (int state : shown)
                model.addElement(quantityLabel(state));
            quantityBox.setModel(model);
            // Both lookups search the Integer list by equals. stateOf yields -1 when no label
            // matches, which gives keep = -1.
            int keep = previous == null ? -1 : shown.indexOf(stateOf(previous, shown));
            int now = shown.indexOf(currentState);
            if (keep >= 0)
                quantityBox.setSelectedIndex(keep);
            else if (now >= 0)
                quantityBox.setSelectedIndex(now);
        };
        // Run once by hand because the reference was preselected before the listener existed, and
        // that selection fired no event.
        fillQuantities.run();
        referenceBox.addActionListener((e) -> fillQuantities.run());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel("Reference (x axis):"), c);
        c.gridx = 1;
        panel.add(referenceBox, c);
        c.gridx = 0;
        c.gridy = 1;
        panel.add(new JLabel("Quantity:"), c);
        c.gridx = 1;
        panel.add(quantityBox, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        panel.add(new JLabel("<html>All other files are compared with the reference, on time bins of the current<br>"
                + "averaging, within the time range shown in the current plot.</html>"), c);

        // The same panel is shown again, so the user's selections survive the warning.
        for (;;)
        {
            int answer = JOptionPane.showConfirmDialog(parent, panel,
                    "XY comparison", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION)
                return null;
            // A DefaultComboBoxModel selects its first added element, so -1 here means the
            // reference offered no quantity at all.
            if (quantityBox.getSelectedIndex() < 0)
            {
                // No quantity in common: give a hint and ask again.
                JOptionPane.showMessageDialog(parent, "The reference has no quantity in common "
                        + "with the other files.\nChoose another reference.", "XY comparison",
                        JOptionPane.WARNING_MESSAGE);
                continue;
            }
            return new Choice(files.get(referenceBox.getSelectedIndex()),
                    shown.get(quantityBox.getSelectedIndex()));
        }
    }

    /** Maps the displayed combo entry back to its QUANTITIES state. */
    private static Integer stateOf(Object label, List<Integer> states)
    {
        for (int state : states)
        {
            if (quantityLabel(state).equals(label))
                return state;
        }
        return -1;
    }

    /**
     * Scatter chart: every other file vs. reference, each with a fit line, plus the
     * dashed 1:1 identity line. The axes show the same range, so the identity line
     * is the diagonal.
     */
    static JFreeChart chart(List<solvorixData> all, solvorixData reference, int quantity,
            double binSeconds, double fromMillis, double toMillis, boolean showAll,
            boolean logarithmic, Color[] colors)
    {
        PlotData.View view = PlotData.view(quantity);
        PlotDataset points = new PlotDataset();
        XYSeriesCollection lines = new XYSeriesCollection();
        List<Color> lineColors = new ArrayList<Color>();
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        int colorIndex = 0;
        for (solvorixData f : comparable(all))
        {
            // The reference itself and files without data for this view get no cloud.
            if (f == reference || !PlotData.hasData(view, f))
                continue;
            XYComparison.Pairs p = XYComparison.pair(reference, f, quantity, binSeconds,
                    fromMillis, toMillis, showAll);
            // colorIndex advances only for plotted files, so cloud i gets colors[i % length],
            // which matches the dot paint set below.
            Color color = colors[colorIndex++ % colors.length];
            PlotDataset.Series cloud = new PlotDataset.Series(name(f) + ":   "
                    + XYComparison.formula(p.fit));
            double xlo = Double.POSITIVE_INFINITY;
            double xhi = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < p.n; i++)
            {
                // Log axes cannot show zero or negative values, so such pairs are dropped from the
                // cloud and from the axis range.
                if (logarithmic && (p.x[i] <= 0 || p.y[i] <= 0))
                    continue;
                cloud.add(p.x[i], p.y[i]);
                xlo = Math.min(xlo, p.x[i]);
                xhi = Math.max(xhi, p.x[i]);
                // lo and hi take in both x and y, so both axes share one range and the 1:1 line is
                // the diagonal.
                lo = Math.min(lo, Math.min(p.x[i], p.y[i]));
                hi = Math.max(hi, Math.max(p.x[i], p.y[i]));
            }
            points.addSeries(cloud);
            // A fit line needs a slope and two distinct x values. xlo < xhi is also false when
            // every point was skipped.
            if (!Double.isNaN(p.fit.slope) && xlo < xhi)
            {
                XYSeries fit = new XYSeries("fit " + name(f), false);
                // There are 51 samples, spaced geometrically in log mode: for xlo=1 and xhi=100,
                // k=25 gives x=10. A straight fit is curved on log axes, hence the many points.
                for (int k = 0; k <= 50; k++)
                {
                    double x = logarithmic
                            ? xlo * Math.pow(xhi / xlo, k / 50.0)
                            : xlo + (xhi - xlo) * k / 50.0;
                    double y = p.fit.slope * x + p.fit.intercept;
                    // !(y > 0) also drops NaN.
                    if (logarithmic && !(y > 0))
                        continue;
                    fit.add(x, y);
                }
                lines.addSeries(fit);
                lineColors.add(color);
            }
        }
        // This is false when no point was plotted or all values are equal, and then no identity
        // line or range is set.
        if (lo < hi)  // the identity line spans the data's diagonal
        {
            XYSeries identity = new XYSeries("1:1", false);
            identity.add(lo, lo);
            identity.add(hi, hi);
            lines.addSeries(identity);
            lineColors.add(Color.GRAY);
        }
        String label = view.caption + " [" + PlotData.displayUnit(view.yAxis) + "]";
        // The reference on the x axis, the compared files on the y axis.
        ValueAxis domainAxis = logarithmic
                ? new LogarithmicAxis(name(reference) + ": " + label)
                : new NumberAxis(name(reference) + ": " + label);
        ValueAxis rangeAxis = logarithmic ? new LogarithmicAxis(label) : new NumberAxis(label);
        if (lo < hi)
        {
            // The NumberAxis casts hold because LogarithmicAxis extends NumberAxis. The 3% margin
            // applies only to linear axes, since subtracting it could push a log range to zero or
            // below. For lo=0 and hi=100 the range is -3..103.
            double margin = logarithmic ? 0.0 : 0.03 * (hi - lo);
            ((NumberAxis) domainAxis).setRange(lo - margin, hi + margin);
            ((NumberAxis) rangeAxis).setRange(lo - margin, hi + margin);
        }
        // Dots for the point clouds, lines only for the fits and the identity.
        XYDotRenderer dots = new XYDotRenderer();
        dots.setDotWidth(3);
        dots.setDotHeight(3);
        XYPlot plot = new XYPlot(points, domainAxis, rangeAxis, dots);
        XYLineAndShapeRenderer lineRenderer = new XYLineAndShapeRenderer(true, false);
        // Dataset 1 is drawn by renderer 1, and dataset 0 (the clouds) keeps the dot renderer.
        plot.setDataset(1, lines);
        plot.setRenderer(1, lineRenderer);
        for (int i = 0; i < points.getSeriesCount(); i++)
            dots.setSeriesPaint(i, colors[i % colors.length]);
        for (int i = 0; i < lines.getSeriesCount(); i++)
        {
            lineRenderer.setSeriesPaint(i, lineColors.get(i));
            // The identity series exists only when lo < hi and is always added last. Fit lines
            // stay out of the legend, because each cloud's legend entry already carries its
            // formula.
            boolean identity = (i == lines.getSeriesCount() - 1) && lo < hi;
            lineRenderer.setSeriesStroke(i, identity
                    ? new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                            10.0f, new float[] { 6.0f, 4.0f }, 0.0f)
                    : new BasicStroke(2.0f));
            lineRenderer.setSeriesVisibleInLegend(i, identity);
        }
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.GRAY);
        plot.setRangeGridlinePaint(Color.GRAY);
        String title = "XY comparison: " + view.caption + ", reference " + name(reference)
                + ", " + (int) binSeconds + " s bins";
        if (points.getSeriesCount() == 0 || points.totalPoints() == 0)
            title += " - no common data in this time range";
        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }
}
