package solvorix;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Stateless chart scale and range helpers: the colour scale of the size distribution
 * (block) plots and their legend, a check for that plot type, the largest Z value in the
 * visible X range, and a Y autoscale to the visible X range.
 *
 * <p>{@link #setSizeDistributionScale} replaces any paint scale legend already on the chart.
 */
final class ChartScaling {
    // Fallback Z maximum when no positive Z value lies in view.
    static final double SIZE_DISTRIBUTION_Z_MAX = 100000.0;

    private ChartScaling() {}

    /** The blue-green-red colour scale encoding the values of a size distribution. */
    static LookupPaintScale sizeDistributionPaintScale(double zMax) {
        // LookupPaintScale requires a lower bound below the upper one, so zMax must be positive;
        // maxZInView never returns less than a positive value.
        LookupPaintScale paintScale = new LookupPaintScale(0.0, zMax, Color.black);
        // 512 steps run blue to green to red. Blue is 255 up to i=128 and reaches 0 at i=256. Red
        // starts at i=256 and is 255 from i=384. Green peaks in between.
        for (int i = 0; i < 512; i++) {
            int b = Math.min(255, Math.max(0, 512 - (2*i)));
            int r = Math.min(255, Math.max((2*i) - 512, 0));
            int g = Math.max(0, Math.min(Math.min((int)(i*1.3), 1024 - (2*i)), 255));
            // the density of the scale - cubic, not linear
            double ds = i / 511.0;
            // Bound i sits at (i/511)^3 of zMax, so i=255 lies near 0.124*zMax. Most colours
            // therefore go to the low values. Values outside 0..zMax get the default black.
            paintScale.add(ds * ds * ds * zMax, new Color(r, g, b));
        }
        return paintScale;
    }

    static PaintScaleLegend sizeDistributionLegend(LookupPaintScale paintScale) {
        PaintScaleLegend psl = new PaintScaleLegend(paintScale, new NumberAxis());
        psl.setPosition(RectangleEdge.RIGHT);
        psl.setAxisLocation(AxisLocation.TOP_OR_RIGHT);
        psl.setMargin(50.0,20.0,80.0,0.0);
        return psl;
    }

    /**
     * True if the chart is an XY plot drawn with a block renderer (size distribution over time).
     */
    static boolean isSizeDistribution(JFreeChart chart) {
        return (chart.getPlot() instanceof XYPlot)
                && ((XYPlot) chart.getPlot()).getRenderer() instanceof XYBlockRenderer;
    }

    /**
     * Applies the paint scale for the given maximum to the block renderer and replaces the
     * chart's paint scale legend with a matching one.
     */
    static void setSizeDistributionScale(JFreeChart chart, double zMax) {
        // Precondition: the renderer must be an XYBlockRenderer (see isSizeDistribution), or the
        // cast below fails.
        LookupPaintScale paintScale = sizeDistributionPaintScale(zMax);
        ((XYBlockRenderer) chart.getXYPlot().getRenderer()).setPaintScale(paintScale);
        // Remove any legend built for an earlier scale.
        for (int i = chart.getSubtitleCount() - 1; i >= 0; i--) {
            // The loop walks backwards so that removing a subtitle does not shift the indices
            // still to be visited.
            Title t = chart.getSubtitle(i);
            if (t instanceof PaintScaleLegend) {
                chart.removeSubtitle(t);
            }
        }
        chart.addSubtitle(sizeDistributionLegend(paintScale));
    }

    /**
     * Largest Z value among the data points whose (primary-domain) X lies inside the
     * currently displayed range. Only the first dataset is considered; without a positive
     * value the fallback maximum is returned.
     */
    static double maxZInView(XYPlot plot) {
        Range visible = plot.getDomainAxis().getRange();
        double max = 0.0;
        if (plot.getDataset() instanceof XYZDataset) {
            XYZDataset d = (XYZDataset) plot.getDataset();
            for (int s = 0; s < d.getSeriesCount(); s++) {
                for (int i = 0; i < d.getItemCount(s); i++) {
                    double z = d.getZValue(s, i);
                    // A NaN z never compares greater, so it is ignored.
                    if (visible.contains(d.getXValue(s, i)) && z > max) {
                        max = z;
                    }
                }
            }
        }
        // Max stays 0 with no XYZ dataset, no point in view, or only non-positive values.
        return (max > 0.0) ? max : SIZE_DISTRIBUTION_Z_MAX;
    }

    /**
     * Rescales the Y (primary range) axis to the Y values of all datasets that lie inside
     * the currently displayed X range, padded by a small margin. Ignores NaN/Infinity and,
     * on a logarithmic axis, non-positive values.
     */
    static void autoscaleY(XYPlot plot) {
        Range visible = plot.getDomainAxis().getRange();
        ValueAxis yAxis = plot.getRangeAxis();
        boolean log = yAxis instanceof LogarithmicAxis;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        for (int k = 0; k < plot.getDatasetCount(); k++) {
            XYDataset d = plot.getDataset(k);
            // dataset slots may be empty
            if (d == null) continue;
            for (int s = 0; s < d.getSeriesCount(); s++) {
                for (int i = 0; i < d.getItemCount(s); i++) {
                    double y = d.getYValue(s, i);
                    if (Double.isNaN(y) || Double.isInfinite(y)) continue;
                    if (log && y <= 0.0) continue;
                    if (!visible.contains(d.getXValue(s, i))) continue;
                    min = Math.min(min, y);
                    max = Math.max(max, y);
                }
            }
        }
        // Still at the starting infinities only when no value passed the filters.
        if (min > max) return; // no data in view: leave the axis untouched
        if (log) {
            // min is positive here, non-positive values were skipped above
            yAxis.setRange(min / 1.1, max * 1.1);
        } else if (min == max) {
            // A single value would give a zero-width range; 5 becomes 4..6.
            yAxis.setRange(min - 1.0, max + 1.0);
        } else {
            // The padding is 5 % of the span, e.g. 0..200 becomes -10..210.
            double margin = (max - min) * 0.05;
            yAxis.setRange(min - margin, max + margin);
        }
    }
}
