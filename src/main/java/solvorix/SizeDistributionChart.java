/*
 * Builds a JFreeChart heat map from the averaged size distribution of one data set. Bins are first
 * ordered by diameter. Each time and bin pair then becomes one x, y, z triple in a
 * DefaultXYZDataset: x in epoch milliseconds, y the row number, z the averaged value. An
 * XYBlockRenderer colours each cell through the paint scale from ChartScaling, and an in-plot
 * annotation names the device.
 */
package solvorix;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

/** The size-distribution heat map: one row per diameter bin over a calendar
 * time axis, with the rows labelled on a symbol axis. */
final class SizeDistributionChart {

    private SizeDistributionChart() {
    }

    static JFreeChart create(solvorixData d) {
        // render the rows in ascending diameter order
        Integer[] order = new Integer[d.SMPSbins];
        for (int k = 0; k < order.length; k++)
            order[k] = k;
        Arrays.sort(order, (a, b) ->
                Float.compare(d.SMPSdiameters[a], d.SMPSdiameters[b]));

        // Flattened time-major: with 8 bins, time 2 and row 3 land at k = 2 * 8 + 3 = 19.
        int n = d.timeAverage.length * d.SMPSbins;
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = new double[n];
        long start = d.convertStartDateToCalendar().getTimeInMillis();
        for (int i = 0; i < d.timeAverage.length; ++i)
            for (int j = 0; j < d.SMPSbins; ++j) {
                int k = i * d.SMPSbins + j;
                // Calendar start in milliseconds plus the averaged timestamp in seconds times
                // 1000, e.g. 90 s adds 90000 ms.
                x[k] = start + 1000.0 * d.timeAverage[i];
                y[k] = j;
                z[k] = d.sizedistributionAv[order[j]][i];
            }

        DefaultXYZDataset dataset = new DefaultXYZDataset();
        dataset.addSeries("size distribution", new double[][]{x, y, z});

        DateAxis xAxis = new DateAxis("Time");
        xAxis.setStandardTickUnits(DateAxis.createStandardDateTickUnits());
        xAxis.setLowerMargin(0);
        xAxis.setUpperMargin(0);

        // symbol rows subsample when more bins than tick labels
        int labels = Math.min(16, d.SMPSbins);
        // With more than 16 bins, the 16 labels take bins spread evenly from first to last, e.g.
        // 31 bins give step 2 and rows 0, 2, ..., 30; otherwise each row gets its own label.
        double step = d.SMPSbins > 16 ? (d.SMPSbins - 1.) / 15. : 1;
        String[] names = new String[labels];
        for (int i = 0; i < labels; ++i)
            names[i] = d.SMPSdiameters[order[(int) Math.floor(i * step)]] + " nm";
        SymbolAxis yAxis = new SymbolAxis(null, names);
        yAxis.setTickUnit(new NumberTickUnit(1));

        // Hidden second range axis. Mapping the dataset to it below places the rows by this axis,
        // which has zero margins, while the symbol axis supplies the labels.
        NumberAxis binAxis = new NumberAxis("Marker");
        binAxis.setLowerMargin(0);
        binAxis.setUpperMargin(0);
        binAxis.setVisible(false);

        // The same paintScale object feeds the legend added at the end, so legend colours match
        // the cells.
        LookupPaintScale paintScale = ChartScaling.sizeDistributionPaintScale(ChartScaling.SIZE_DISTRIBUTION_Z_MAX);
        XYBlockRenderer renderer = new XYBlockRenderer();
        renderer.setPaintScale(paintScale);
        // each cell is 120 s wide
        renderer.setBlockWidth(120000.0);

        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
        plot.setRangeAxis(1, binAxis);
        plot.mapDatasetToRangeAxis(0, 1);
        Font font = new Font(Font.DIALOG, Font.PLAIN, 20);
        plot.getDomainAxis().setLabelFont(font);
        plot.getRangeAxis().setLabelFont(font);
        plot.getDomainAxis().setTickLabelFont(font);
        plot.getRangeAxis().setTickLabelFont(font);

        // A null serial, or one made only of spaces, falls back to the file name.
        String sn = d.SerialNumber == null ? "" : d.SerialNumber.trim();
        TextTitle label = new TextTitle((sn.isEmpty() ? d.FileName : "SN " + sn)
                + "  (" + d.deviceName() + ")",
                new Font(Font.DIALOG, Font.BOLD, 16), Color.BLACK,
                RectangleEdge.TOP, HorizontalAlignment.LEFT, VerticalAlignment.TOP,
                new RectangleInsets(3, 6, 3, 6));
        label.setBackgroundPaint(new Color(255, 255, 255, 210));
        // Relative coordinates put the label 0.5% from the left and 1% below the top of the data
        // area, anchored by its top-left corner.
        plot.addAnnotation(new XYTitleAnnotation(0.005, 0.99, label, RectangleAnchor.TOP_LEFT));

        // no title and no default legend; the paint-scale legend is the only subtitle
        JFreeChart chart = new JFreeChart(null, null, plot, false);
        chart.addSubtitle(ChartScaling.sizeDistributionLegend(paintScale));
        return chart;
    }
}
