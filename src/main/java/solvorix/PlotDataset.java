/*
 * Holds chart points as parallel x and y arrays per series and offers them to JFreeChart through
 * AbstractXYDataset. Callers append points with Series.add and register series with addSeries;
 * counts, keys and values are read straight from the held series. Each series also tracks its y
 * range and whether its x values ever went down, which getDomainOrder reports for the whole
 * dataset.
 */
package solvorix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.data.DomainOrder;
import org.jfree.data.xy.AbstractXYDataset;

/** Append-only time series stored in growable arrays. */
final class PlotDataset extends AbstractXYDataset {

    static final class Series {
        String key;
        private double[] x = new double[1024];
        private double[] y = new double[1024];
        private int n;
        private boolean ascending = true;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        Series(String key) {
            this.key = key;
        }

        /**
         * Capacity doubles when full, 1024 to 2048 and onward, and never starts at zero. One x
         * lower than the previous clears ascending for good, and NaN y values are stored but left
         * out of min and max.
         */
        void add(double xValue, double yValue) {
            if (n == x.length) {
                x = Arrays.copyOf(x, 2 * n);
                y = Arrays.copyOf(y, 2 * n);
            }
            if (n > 0 && xValue < x[n - 1])
                ascending = false;
            x[n] = xValue;
            y[n] = yValue;
            ++n;
            if (!Double.isNaN(yValue)) {
                min = Math.min(min, yValue);
                max = Math.max(max, yValue);
            }
        }

        boolean isEmpty() {
            return n == 0;
        }

        int size() {
            return n;
        }
    }

    private final List<Series> series = new ArrayList<>();

    void addSeries(Series s) {
        series.add(s);
    }

    int totalPoints() {
        int total = 0;
        for (Series s : series)
            total += s.n;
        return total;
    }

    @Override
    public int getSeriesCount() {
        return series.size();
    }

    @Override
    public Comparable<?> getSeriesKey(int s) {
        return series.get(s).key;
    }

    @Override
    public int getItemCount(int s) {
        return series.get(s).n;
    }

    public Number getX(int s, int item) {
        return series.get(s).x[item];
    }

    @Override
    public double getXValue(int s, int item) {
        return series.get(s).x[item];
    }

    public Number getY(int s, int item) {
        return series.get(s).y[item];
    }

    @Override
    public double getYValue(int s, int item) {
        return series.get(s).y[item];
    }

    @Override
    public DomainOrder getDomainOrder() {
        // A single series that ever went backwards makes the whole dataset report NONE.
        for (Series s : series)
            if (!s.ascending)
                return DomainOrder.NONE;
        return DomainOrder.ASCENDING;
    }
}
