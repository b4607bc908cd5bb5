package solvorix;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.DomainOrder;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * The chart panel used for recording graphs. Besides JFreeChart's stock zoom
 * / pan / export, it adds a readable tooltip naming the series and value under the
 * cursor, and legends with real line swatches. The legend keys are drawn at a
 * fixed size (rather than scaled with the text) so a many-series legend stays
 * legible. Tooltips are computed on demand from the plotted series, so no per-point
 * metadata is stored.
 */
final class HoverChartPanel extends ChartPanel {

    /** Pixel tolerance for "the cursor is on this series". */
    private static final double TOLERANCE = 6;
    /** How many points around the mouse to inspect (keeps hover cheap on big sets). */
    private static final int MAX_SCAN = 5000;

    HoverChartPanel(JFreeChart chart) {
        super(chart);
        // Shows the tooltip after 100 ms, with no delay when moving between points, and keeps it
        // for 30 s.
        setInitialDelay(100);
        setReshowDelay(0);
        setDismissDelay(30000);
        setDisplayToolTips(true);
        thickLegendLines(chart);
    }

    /**
     * Draw every legend key as a fixed-length line in a 3pt stroke so colour and
     * dash pattern stay distinguishable when the legend is long. Keyed legends are
     * wrapped in a live {@code LegendItemSource} so the swatch always mirrors the
     * plotted stroke, solid or dashed.
     */
    private static void thickLegendLines(JFreeChart chart) {
        if (!(chart.getPlot() instanceof XYPlot)) return;
        XYPlot plot = (XYPlot) chart.getPlot();
        for (int i = 0; i < chart.getSubtitleCount(); i++) {
            if (chart.getSubtitle(i) instanceof LegendTitle) {
                ((LegendTitle) chart.getSubtitle(i)).setSources(new LegendItemSource[]{() -> {
                    LegendItemCollection items = plot.getLegendItems();
                    for (int k = 0; k < items.getItemCount(); k++) {
                        LegendItem item = items.get(k);
                        if (item.isLineVisible()) {
                            item.setLineStroke(thick(item.getLineStroke()));
                            // A key line 20 units long centred on the swatch, whatever the text
                            // size.
                            item.setLine(new Line2D.Double(-10, 0, 10, 0));
                        }
                    }
                    return items;
                }});
            }
        }
    }

    /**
     * A legend-key stroke of at least 3pt that keeps its dash pattern, with dash
     * segments of at least 4pt.
     */
    private static Stroke thick(Stroke s) {
        if (s instanceof BasicStroke) {
            BasicStroke b = (BasicStroke) s;
            float[] dash = b.getDashArray();
            if (dash != null) {
                // Works on a copy so the plotted series keeps its own stroke.
                dash = dash.clone();
                for (int i = 0; i < dash.length; i++) {
                    dash[i] = Math.max(dash[i], 4f);
                }
            }
            // A 1.5pt stroke dashed {2,6} becomes 3pt dashed {4,6}. Butt caps keep the gaps from
            // being filled in.
            return new BasicStroke(Math.max(3f, b.getLineWidth()), BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER, 10f, dash, b.getDashPhase());
        }
        // Strokes that are not BasicStroke lose any dash pattern and become solid 3pt lines.
        return new BasicStroke(3f);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        String text = nearestCurve(e);
        return text != null ? text : super.getToolTipText(e);
    }

    /**
     * Find the plotted point closest to the cursor that lies on a real data segment,
     * not a broken one, and format its series name, x value and y value.
     * A gap in the underlying data draws no connecting line, so the nearest vertex
     * can be far from where the curve visibly runs through the cursor. Every segment
     * joining two valid points is tested, so the reported value is the one under the
     * mouse even midway between points.
     */
    private String nearestCurve(MouseEvent e) {
        if (getChart() == null || !(getChart().getPlot() instanceof XYPlot)
                || getChartRenderingInfo() == null) return null;
        XYPlot plot = (XYPlot) getChart().getPlot();
        Rectangle2D area = getChartRenderingInfo().getPlotInfo().getDataArea();
        Point2D p = translateScreenToJava2D(e.getPoint());
        // Outside the data area there is no hover text, and the default tooltip is used.
        if (area == null || !area.contains(p)) return null;

        RectangleEdge xEdge = plot.getDomainAxisEdge();
        RectangleEdge yEdge = plot.getRangeAxisEdge();
        String best = null;
        // Only hits strictly closer than TOLERANCE pixels count.
        double bestDist = TOLERANCE;

        for (int d = 0; d < plot.getDatasetCount(); d++) {
            XYDataset data = plot.getDataset(d);
            XYItemRenderer r = plot.getRendererForDataset(data);
            // Only line renderers are searched. Datasets drawn any other way are skipped.
            if (data == null || !(r instanceof XYLineAndShapeRenderer
                    || r instanceof SamplingXYLineRenderer)) continue;
            // SamplingXYLineRenderer always draws lines.
            boolean linesDrawn = !(r instanceof XYLineAndShapeRenderer)
                    || ((XYLineAndShapeRenderer) r).getBaseLinesVisible();
            ValueAxis xAxis = plot.getDomainAxisForDataset(d);
            ValueAxis yAxis = plot.getRangeAxisForDataset(d);
            boolean ascending = data.getDomainOrder() == DomainOrder.ASCENDING;
            double mouseX = xAxis.java2DToValue(p.getX(), area, xEdge);

            for (int s = 0; s < data.getSeriesCount(); s++) {
                if (!r.isSeriesVisible(s)) continue;
                int n = data.getItemCount(s);
                if (n == 0) continue;
                // Whether lines are drawn is read from item 0 and applied to the whole series.
                boolean lines = linesDrawn && (!(r instanceof XYLineAndShapeRenderer)
                        || ((XYLineAndShapeRenderer) r).getItemLineVisible(s, 0));

                // Locate the mouse in the time-ordered series and only inspect
                // the nearby window, which is all the pointer can be on anyway.
                int from = 0;
                int to = n - 1;
                if (ascending) {
                    // i equals n when every x is below the mouse value. The window counts items,
                    // not pixels: with n=20000 and i=12000 it scans 7000..16999.
                    int i = firstAtOrAfter(data, s, mouseX);
                    from = Math.max(0, i - MAX_SCAN);
                    to = Math.min(n - 1, i + MAX_SCAN);
                } else if (n > 4 * MAX_SCAN) {
                    continue;  // unordered and too large to scan
                }

                double px = 0;
                double py = 0;
                boolean previous = false;
                for (int i = from; i <= to; i++) {
                    double x = data.getXValue(s, i);
                    double y = data.getYValue(s, i);
                    if (Double.isNaN(y) || Double.isNaN(x)) {
                        previous = false;  // a break in the data: no line to either side
                        continue;
                    }
                    double sx = xAxis.valueToJava2D(x, area, xEdge);
                    double sy = yAxis.valueToJava2D(y, area, yEdge);
                    // Once points run well past the cursor nothing later can be
                    // closer, so stop scanning this series.
                    if (ascending && sx > p.getX() + TOLERANCE && previous && px > p.getX() + TOLERANCE) break;

                    // With no line drawn, or at the first point after a break, only the vertex
                    // itself can be hit.
                    double dist = lines && previous
                            ? Line2D.ptSegDist(px, py, sx, sy, p.getX(), p.getY())
                            : p.distance(sx, sy);
                    if (dist < bestDist) {
                        bestDist = dist;
                        // Name whichever end of the segment lies nearer to the cursor.
                        boolean thisEnd = !previous
                                || p.distance(sx, sy) <= p.distance(px, py);
                        int item = thisEnd ? i : i - 1;
                        // The label shows the stored values of the chosen vertex, not a value
                        // interpolated along the segment.
                        best = label(data.getSeriesKey(s),
                                data.getXValue(s, item),
                                data.getYValue(s, item), xAxis);
                    }
                    px = sx;
                    py = sy;
                    previous = true;
                }
            }
        }
        return best;
    }

    /** Index of the first point at or after {@code value} on an ascending series. */
    private static int firstAtOrAfter(XYDataset data, int s, double value) {
        int lo = 0;
        int hi = data.getItemCount(s);
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo+hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (data.getXValue(s, mid) < value) lo = mid + 1; else hi = mid;
        }
        // Returns n when every x is below value.
        return lo;
    }

    /** Series name, the value, and the x position (dd.MM.yyyy HH:mm:ss on a date axis). */
    private static String label(Comparable<?> key, double x, double y, ValueAxis xAxis) {
        String xText = xAxis instanceof DateAxis
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date((long) x))
                : number(x);
        return "<html><b>" + escape(String.valueOf(key)) + "</b><br>"
                + number(y) + " &nbsp; at " + xText + "</html>";
    }

    /** Readable value formatting; scientific only when very small or very large. */
    private static String number(double v) {
        double a = Math.abs(v);
        DecimalFormat f = new DecimalFormat(
                (a != 0 && (a < 1e-2 || a >= 1e6)) ? "0.###E0" : (a < 10 ? "0.####" : "0.##"));
        return f.format(v);
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
