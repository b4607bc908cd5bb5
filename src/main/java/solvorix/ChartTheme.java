package solvorix;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;

/**
 * The dark chart colour scheme, applied on top of an already created chart.
 *
 * <ul>
 *   <li>Subtitles (legends, paint scale legends, text titles) are recoloured one by one.</li>
 *   <li>Series whose paint (taken from the series' first item) is dark are lightened so
 *       they stay visible on the dark plot background.</li>
 * </ul>
 */
final class ChartTheme {
    static final Color BACKGROUND = new Color(60, 63, 65);
    static final Color PLOT = new Color(43, 43, 43);
    static final Color TEXT = new Color(200, 200, 200);
    static final Color GRID = new Color(90, 90, 90);

    private ChartTheme() {}

    /**
     * A false flag leaves the chart as it is; it does not restore light colours already applied.
     */
    static void apply(JFreeChart chart, boolean dark) {
        if (!dark || chart == null) {
            return; //only the dark theme changes anything
        }
        chart.setBackgroundPaint(BACKGROUND);
        if (chart.getTitle() != null) {
            chart.getTitle().setPaint(TEXT);
        }
        //legends/PaintScaleLegends could be a part of the Subtitles
        for (int i = 0; i < chart.getSubtitleCount(); i++) {
            Title t = chart.getSubtitle(i);
            if (t instanceof LegendTitle) {
                ((LegendTitle)t).setBackgroundPaint(BACKGROUND);
                ((LegendTitle)t).setItemPaint(TEXT);
            } else if (t instanceof PaintScaleLegend) {
                ((PaintScaleLegend)t).setBackgroundPaint(BACKGROUND);
                // The paint scale legend's axis gets the same text colours as the plot axes.
                axis(((PaintScaleLegend)t).getAxis());
            } else if (t instanceof TextTitle) {
                ((TextTitle)t).setPaint(TEXT);
            }
        }
        plot(chart.getPlot());
    }

    private static void plot(Plot plot) {
        plot.setBackgroundPaint(PLOT); //fast catch-all. the rest are special cases for XYPlot
        if (!(plot instanceof XYPlot)) {
        	return; //other plots get only the background

        }
        XYPlot xy = (XYPlot) plot;
        xy.setDomainGridlinePaint(GRID);
        xy.setRangeGridlinePaint(GRID);
        for (int i = 0; i < xy.getDomainAxisCount(); i++) {
            axis(xy.getDomainAxis(i));
        }
        for (int i = 0; i < xy.getRangeAxisCount(); i++) {
            axis(xy.getRangeAxis(i));
        }
        for (int r = 0; r < xy.getRendererCount(); r++) {
            XYItemRenderer renderer = xy.getRenderer(r);
            // Series are counted from the dataset in the same slot, so a renderer without a
            // dataset has nothing to recolour.
            if (renderer == null || xy.getDataset(r) == null) {
            	continue;
            }
            for (int s = 0; s < xy.getDataset(r).getSeriesCount(); s++) {
                // The paint of item 0 stands for the whole series. Non-Color paints are left as
                // they are.
                Paint p = renderer.getItemPaint(s, 0);
                // Pure blue (0,0,255) has brightness 0.114, so it becomes (110,110,255).
                if (!(p instanceof Color) || brightness((Color) p) >= 0.35) {
                	continue; //fine on the dark background
                }
                renderer.setSeriesPaint(s, lighter((Color) p));
            }
        }
    }

    private static void axis(Axis a) {
        if (a == null) {
        	return;
        }
        a.setLabelPaint(TEXT);
        a.setTickLabelPaint(TEXT);
        a.setAxisLinePaint(TEXT);
        a.setTickMarkPaint(TEXT);
    }

    private static double brightness(Color c) {
        // Luma weights giving 0..1.
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255.0;
    }

    private static Color lighter(Color c) {
        // Each lightened channel is at least 110, so the result has brightness of at least 0.43
        // and is not lightened again when the theme is reapplied.
        return new Color(Math.min(255, c.getRed() + 110),
                Math.min(255, c.getGreen() + 110),
                Math.min(255, c.getBlue() + 110));
    }
}
