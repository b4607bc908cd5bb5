package solvorix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;

/**
 * The "average day" curves: every comparable file with data is folded into a 24 h profile
 * of hourly means and 25-75% quantiles. Working days and weekend days are accumulated
 * separately so a mixed-day range does not smear the two patterns into each other.
 *
 * <p>Rows are folded by wall-clock hour of their absolute time; only rows inside the given
 * time range are used.
 */
final class DailyProfile {
    /** The folded curve of one day category (workdays or weekend) of one file. */
    static final class Curve {
        final String label;
        final boolean weekend;
        final double[] mean = new double[24];
        final double[] p25 = new double[24];
        final double[] p75 = new double[24];
        final int[] count = new int[24];
        int days;

        Curve(String label, boolean weekend) { this.label = label; this.weekend = weekend; }
    }

    private DailyProfile() {}

    /**
     * Folds one file into up to two curves (workdays first). fromMillis/toMillis gate the
     * row time (absolute millis). A category without a single row inside the range is
     * omitted.
     */
    static List<Curve> curves(solvorixData d, String name, int state, boolean showAll,
            double fromMillis, double toMillis) {
        // Group 0 holds workdays and group 1 holds Saturday and Sunday.
        List<List<List<Double>>> values = new ArrayList<>(); //[group][hour] -> samples
        List<Set<Integer>> days = new ArrayList<>(); //[group] -> distinct day ids
        for (int group = 0; group < 2; group++) {
            List<List<Double>> hours = new ArrayList<>();
            for (int hour = 0; hour < 24; hour++) {
                hours.add(new ArrayList<>());
            }
            values.add(hours);
            days.add(new HashSet<>());
        }
        long start = d.convertStartDateToCalendar().getTimeInMillis();
        Calendar c = Calendar.getInstance(); //to get the hour respecting the time zone
        PlotData.collect(d, state, showAll, false, (source, seconds, value) -> {
            double millis = start + seconds * 1000.0;
            // Only source 0 is used. The time range includes both ends.
            if (source != 0 || Double.isNaN(value) || Double.isInfinite(value)
                    || millis < fromMillis || millis > toMillis) {
                return;
            }
            // Fractional milliseconds are truncated.
            c.setTimeInMillis((long) millis);
            int dow = c.get(Calendar.DAY_OF_WEEK);
            int g = (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) ? 1 : 0;
            values.get(g).get(c.get(Calendar.HOUR_OF_DAY)).add(value);
            // Day id = year*1000 + day of year (day 33 of year Y gives Y*1000+33). It is unique
            // because the day of year is at most 366.
            days.get(g).add(c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR));
        });
        List<Curve> curves = new ArrayList<>();
        // The Mon-Fri/Sat-Sun suffix is added only when both categories have data, e.g. "name
        // Mon-Fri (5 days)".
        boolean both = !days.get(0).isEmpty() && !days.get(1).isEmpty();
        for (int g = 0; g < 2; g++) {
            if (days.get(g).isEmpty()) {
                continue;
            }
            int n = days.get(g).size();
            Curve curve = new Curve(name + (both ? (g == 1 ? " Sat-Sun" : " Mon-Fri") : "")
                    + " (" + n + (n == 1 ? " day)" : " days)"), g == 1);
            curve.days = n;
            for (int hour = 0; hour < 24; hour++) {
                double[] v = values.get(g).get(hour).stream().mapToDouble(Double::doubleValue).toArray();
                curve.count[hour] = v.length;
                if (v.length == 0) {
                    // Hours without samples become NaN, and the chart leaves them out.
                    curve.mean[hour] = curve.p25[hour] = curve.p75[hour] = Double.NaN;
                    continue;
                }
                // quantile expects ascending order.
                Arrays.sort(v);
                curve.mean[hour] = Arrays.stream(v).average().getAsDouble();
                curve.p25[hour] = quantile(v, 0.25);
                curve.p75[hour] = quantile(v, 0.75);
            }
            curves.add(curve);
        }
        return curves;
    }

    /** The q quantile (0..1) of an ascending array, linear interpolation between ranks. */
    static double quantile(double[] sorted, double q) {
        // The array must be non-empty, which curves guarantees. With 4 values, q=0.75 gives pos
        // 2.25, so the result is v[2]+0.25*(v[3]-v[2]). A single value returns itself.
        double pos = q * (sorted.length - 1);
        int i = (int) Math.floor(pos);
        return (i + 1 < sorted.length)
                ? sorted[i] + (pos - i) * (sorted[i + 1] - sorted[i])
                : sorted[i];
    }

    /**
     * Builds the average-day chart: the curves of all comparable files with data; with a
     * single curve its 25-75% band is drawn as well. Weekend curves are dashed.
     */
    static JFreeChart chart(List<solvorixData> files, int state, boolean showAll,
            double fromMillis, double toMillis, boolean logarithmic, Color[] colors) {
        PlotData.View view = PlotData.view(state);
        List<Curve> all = new ArrayList<>();
        List<Color> curveColors = new ArrayList<>();
        int colorIndex = 0;
        for (solvorixData d : XYComparisonView.comparable(files)) {
            if (!PlotData.hasData(view, d)) {
                continue;
            }
            // Both curves of one file share a colour. Colours repeat after colors.length files.
            Color color = colors[colorIndex++ % colors.length];
            for (Curve curve : curves(d, XYComparisonView.name(d), state, showAll, fromMillis, toMillis)) {
                all.add(curve);
                curveColors.add(color);
            }
        }
        // With more than one curve the band collapses to the mean (lo = hi = mean).
        boolean band = all.size() == 1;
        YIntervalSeriesCollection data = new YIntervalSeriesCollection();
        for (Curve curve : all) {
            YIntervalSeries s =
                    new YIntervalSeries(curve.label, false, true);
            for (int h = 0; h < 24; h++) {
                // A non-positive mean cannot sit on a log axis, so that hour is dropped.
                if (Double.isNaN(curve.mean[h])
                        || (logarithmic && curve.mean[h] <= 0.0)) {
                    continue;
                }
                //on a logarithmic axis a <=0 band edge cannot be drawn: clip it to the mean
                double lo = band ? curve.p25[h] : curve.mean[h];
                double hi = band ? curve.p75[h] : curve.mean[h];
                if (logarithmic && lo <= 0.0) {
                    lo = curve.mean[h];
                }
                // Each point is centred in its hour; hour 0 is plotted at 0.5.
                s.add(h + 0.5, curve.mean[h], lo, hi);
            }
            data.addSeries(s);
        }
        DeviationRenderer renderer =
                new DeviationRenderer(true, false);
        renderer.setAlpha(0.2f);
        for (int i = 0; i < all.size(); i++) {
            renderer.setSeriesPaint(i, curveColors.get(i));
            renderer.setSeriesFillPaint(i, curveColors.get(i));
            renderer.setSeriesStroke(i, all.get(i).weekend
                    ? new BasicStroke(2f, BasicStroke.CAP_BUTT,
                          BasicStroke.JOIN_ROUND, 10f, new float[] {6f, 4f}, 0f)
                    : new BasicStroke(2f));
        }
        NumberAxis xAxis = new NumberAxis("hour of day");
        xAxis.setRange(0, 24);
        xAxis.setTickUnit(new NumberTickUnit(2));
        String label = view.caption + " [" + PlotData.displayUnit(view.yAxis) + "]";
        ValueAxis axis = logarithmic ? new LogarithmicAxis(label) : new NumberAxis(label);
        if (!logarithmic) {
            ((NumberAxis) axis).setAutoRangeIncludesZero(true);
        }
        XYPlot plot = new XYPlot(data, xAxis, axis, renderer);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.GRAY);
        plot.setRangeGridlinePaint(Color.GRAY);
        String title = "Average day: " + view.caption + (band ? " (mean, band: 25-75 %)" : " (mean)");
        // The chart is still built, with an empty dataset.
        if (all.isEmpty()) {
            title += " - no data in this time range";
        }
        return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    }
}
