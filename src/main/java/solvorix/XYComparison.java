package solvorix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The computation behind comparing two files: values averaged into time bins, paired per bin,
 * ordinary least-squares regression, and a crosscorrelation lag search for the clock offset.
 *
 * <p>A plain utility class without any user interface.
 */
final class XYComparison {

	/** The data-column states a comparison is offered for, in display order. */
	static final int[] QUANTITIES = {solvorixView.NUMBER, solvorixView.LDSA, solvorixView.DIAMETER,
			solvorixView.SURFACE, solvorixView.MASS, solvorixView.TEMPERATURE, solvorixView.HUMIDITY,
			solvorixView.PRESSURE, solvorixView.FLOW};

	/** Simple linear regression y = slope * x + intercept; all NaN when n < 2 / var(x) = 0. */
	static final class Fit {
		final double slope;
		final double intercept;
		final double r2;
		final int n;

		Fit(double slope, double intercept, double r2, int n) {
			this.slope = slope;
			this.intercept = intercept;
			this.r2 = r2;
			this.n = n;
		}
	}

	/** The bin pairs of the time range: x from the reference, y from the other file. */
	static final class Pairs {
		final double[] time; // epoch milliseconds of the bin start
		final double[] x;
		final double[] y;
		final int n;
		final Fit fit;

		Pairs(double[] time, double[] x, double[] y, int n) {
			this.time = time;
			this.x = x;
			this.y = y;
			this.n = n;
			this.fit = XYComparison.ols(x, y, n);
		}
	}

	private XYComparison() {}

	/** Quantities that both files carry data for. */
	static List<Integer> commonQuantities(solvorixData a, solvorixData b) {
		List<Integer> common = new ArrayList<>();
		for (int state : QUANTITIES) {
			PlotData.View view = PlotData.view(state);
			if (view != null && PlotData.hasData(view, a) && PlotData.hasData(view, b)) {
				common.add(state);
			}
		}
		return common;
	}

	/**
	 * Pairs the averaged values of reference (x) and other (y) over the [fromMillis, toMillis]
	 * epoch range, in binSeconds-wide bins (at least 1 s). Non-finite values are skipped.
	 */
	static Pairs pair(solvorixData reference, solvorixData other,
					  int state, double binSeconds, double fromMillis, double toMillis, boolean showAll) {
		// Bins narrower than 1 s are widened: binSeconds 0.2 gives 1000 ms, 30 gives 30000 ms.
		double binMillis = Math.max(1, binSeconds) * 1000.0;
		Map<Long, double[]> ref = binned(reference, state, binMillis, fromMillis, toMillis, showAll);
		Map<Long, double[]> oth = binned(other, state, binMillis, fromMillis, toMillis, showAll);
		List<Long> bins = new ArrayList<>();
		// Only bins with values in both files are paired. A bin empty in either file is dropped.
		for (Long bin : ref.keySet()) {
			if (oth.containsKey(bin)) {
				bins.add(bin);
			}
		}
		// HashMap keys come in no order, so the bins are sorted to make time ascending.
		Collections.sort(bins);
		int n = bins.size();
		double[] time = new double[n];
		double[] x = new double[n];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			long bin = bins.get(i);
			double[] r = ref.get(bin), o = oth.get(bin);
			// The bin number times the width is the bin start: bin 28,000,000 of 60,000 ms starts
			// at 1,680,000,000,000 ms.
			time[i] = bin * binMillis;
			// Sum over count is the bin mean. The count is at least 1, because a bin only exists
			// once a value was added.
			x[i] = r[0] / r[1];
			y[i] = o[0] / o[1];
		}
		return new Pairs(time, x, y, n);
	}

	/** The clock offset of the other file against the reference, from the crosscorrelation of the averages. */
	static final class Offset {
		final double seconds;  // the negative of the best lag
		final double r;        // correlation at that offset
		final double rWithout; // correlation at offset zero

		Offset(double seconds, double r, double rWithout) {
			this.seconds = seconds;
			this.r = r;
			this.rWithout = rWithout;
		}
	}

	/**
	 * The lag at which the correlation of the binned averages is highest, or null when none is found.
	 * Coarse-to-fine: a 60 s search over +/- 14 h, then a 10 s search over +/- 120 s around the
	 * coarse optimum, then, when the files' averaging is finer than 10 s, a search over about
	 * +/- 15 s around that.
	 */
	static Offset bestOffset(solvorixData reference, solvorixData other,
							 int state, boolean showAll) {
		// 840 steps of 60 s cover 50,400 s, i.e. 14 h either side of zero.
		Lagged coarse = lagged(reference, other, state, 60, 840, 0, showAll);
		if (coarse == null) return null;
		Lagged best = coarse;
		Lagged mid = lagged(reference, other, state, 10, 12, coarse.lagSeconds, showAll);
		if (mid != null) best = mid;
		// The finest step is the coarser averaging of the two files, at least 1 s. With 2 s this
		// gives ceil(15/2) = 8 steps, i.e. ±16 s.
		double fineSeconds = Math.max(1, Math.max(reference.averageOver, other.averageOver));
		if (fineSeconds < 10) {
			Lagged fine = lagged(reference, other, state, fineSeconds, (int) Math.ceil(15 / fineSeconds), best.lagSeconds, showAll);
			if (fine != null) best = fine;
		}
		// A positive lag means the other file's values line up with the reference that many
		// seconds later. The offset is the shift back.
		return new Offset(-best.lagSeconds, best.r, best.rZero);
	}

	/** The best lag of one search, with the correlation at lag 0 for reference. */
	private static final class Lagged {
		double lagSeconds;
		/**
		 * NEGATIVE_INFINITY marks "no lag found yet". rZero stays NaN until lag zero is evaluated.
		 */
		double r = Double.NEGATIVE_INFINITY;
		double rZero = Double.NaN;
	}

	/** The search around centerSeconds in binSeconds steps, over both whole files. */
	private static Lagged lagged(solvorixData reference, solvorixData other,
								 int state, double binSeconds, int steps, double centerSeconds, boolean showAll) {
		double binMillis = binSeconds * 1000.0;
		Map<Long, double[]> ref = binned(reference, state, binMillis, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, showAll);
		Map<Long, double[]> oth = binned(other, state, binMillis, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, showAll);
		if (ref.isEmpty() || oth.isEmpty()) return null;
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (Map<Long, double[]> m : Arrays.asList(ref, oth)) {
			for (long b : m.keySet()) {
				min = Math.min(min, b);
				max = Math.max(max, b);
			}
		}
		// 50,000,000 doubles are about 400 MB per array. The int casts in values rely on this
		// bound.
		if (max - min > 50_000_000L) return null; // too many bins for a dense array
		double[] x = values(ref, min, max);
		double[] y = values(oth, min, max);
		// At least 20 pairs, or 30% of the smaller bin count, must overlap, so a far lag over a
		// thin edge of the files cannot win on a few points.
		int minPairs = Math.max(20, (int) (0.3 * Math.min(ref.size(), oth.size())));
		// The lag is counted in bins: 125 s with 10 s bins rounds 12.5 up to 13.
		long center = Math.round(centerSeconds / binSeconds);
		Lagged best = new Lagged();
		for (long lag = center - steps; lag <= center + steps; lag++) {
			double r = correlation(x, y, (int) lag, minPairs);
			if (lag == 0) best.rZero = r;
			// Strictly greater keeps the first, most negative lag among equal correlations.
			if (!Double.isNaN(r) && r > best.r) {
				best.r = r;
				best.lagSeconds = lag * binSeconds;
			}
		}
		/* Lag zero outside the searched range: compute its correlation separately. */
		if (best.rZero != best.rZero && center != 0) best.rZero = correlation(x, y, 0, minPairs);
		return best.r == Double.NEGATIVE_INFINITY ? null : best;
	}

	/** Bin averages as a dense array over [min, max], NaN where the bin carries no value. */
	private static double[] values(Map<Long, double[]> bins, long min, long max) {
		double[] v = new double[(int) (max - min + 1)];
		Arrays.fill(v, Double.NaN);
		for (Map.Entry<Long, double[]> e : bins.entrySet()) {
			v[(int) (e.getKey() - min)] = e.getValue()[0] / e.getValue()[1];
		}
		return v;
	}

	/** Pearson correlation of x[i] with y[i + lag] over the overlap; NaN with fewer than minPairs pairs. */
	private static double correlation(double[] x, double[] y, int lag, int minPairs) {
		double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
		int n = 0;
		// i starts where i + lag is at least 0 and stops at the end of either array, so only
		// overlapping indices are read.
		for (int i = Math.max(0, -lag); i < x.length && i + lag < y.length; i++) {
			double a = x[i], b = y[i + lag];
			// a == a is false only for NaN, so empty bins are skipped.
			if (a == a && b == b) {
				sx += a;
				sy += b;
				sxx += a * a;
				syy += b * b;
				sxy += a * b;
				n++;
			}
		}
		if (n < minPairs) return Double.NaN;
		// These are the deviation sums rebuilt from raw sums. Zero or negative variance means a
		// constant series, which gives NaN.
		double cov = sxy - sx * sy / n;
		double vx = sxx - sx * sx / n;
		double vy = syy - sy * sy / n;
		return vx <= 0 || vy <= 0 ? Double.NaN : cov / Math.sqrt(vx * vy);
	}

	/** state's value over the epoch range, as sum and count per binMillis-wide bin keyed by bin number. */
	private static Map<Long, double[]> binned(solvorixData d, int state, double binMillis,
											  double fromMillis, double toMillis, boolean showAll) {
		Map<Long, double[]> bins = new HashMap<>();
		// t is seconds since the file start; epoch milliseconds are start + t * 1000.
		long start = d.convertStartDateToCalendar().getTimeInMillis();
		PlotData.collect(d, state, showAll, false, (k, t, v) -> {
			double millis = start + t * 1000.0;
			if (k != 0 || Double.isNaN(v) || Double.isInfinite(v)
					|| millis < fromMillis || millis > toMillis) return;
			// floor keeps bins at multiples of binMillis for negative times too: -1 ms with 1000
			// ms bins falls in bin -1, not 0.
			double[] sumCount = bins.computeIfAbsent((long) Math.floor(millis / binMillis), b -> new double[2]);
			sumCount[0] += v;
			sumCount[1] += 1;
		});
		return bins;
	}

	/** Ordinary least squares of y on x over the first n values. */
	static Fit ols(double[] x, double[] y, int n) {
		if (n < 2) return new Fit(Double.NaN, Double.NaN, Double.NaN, n);
		double mx = 0, my = 0;
		for (int i = 0; i < n; i++) {
			mx += x[i];
			my += y[i];
		}
		mx /= n;
		my /= n;
		double sxx = 0, syy = 0, sxy = 0;
		for (int i = 0; i < n; i++) {
			double dx = x[i] - mx, dy = y[i] - my;
			sxx += dx * dx;
			syy += dy * dy;
			sxy += dx * dy;
		}
		// When all x are equal there is no slope. The fit is all NaN but keeps the real n.
		if (sxx == 0) return new Fit(Double.NaN, Double.NaN, Double.NaN, n);
		double slope = sxy / sxx;
		double intercept = my - slope * mx;
		// With constant y and varying x the line is exact, so R² is taken as 1 instead of 0/0.
		double r2 = syy == 0 ? 1 : sxy * sxy / (sxx * syy);
		return new Fit(slope, intercept, r2, n);
	}

	/** A fit as a short formula string for display, 4 significant digits for the numbers. */
	static String formula(Fit f) {
		if (Double.isNaN(f.slope)) return "no fit (n = " + f.n + ")";
		// The sign is written separately so a negative intercept reads "- 2.5", not "+ -2.5".
		String sign = f.intercept < 0 ? " - " : " + ";
		// Locale.ROOT keeps '.' as the decimal point in any locale.
		return "y = " + significant(f.slope) + " x" + sign + significant(Math.abs(f.intercept))
				+ "   R\u00b2 = " + String.format(Locale.ROOT, "%.3f", f.r2) + "   (n = " + f.n + ")";
	}

	/** 4 significant digits, plain notation (no exponent). */
	private static String significant(double v) {
		if (v == 0) return "0";
		// Rounding starts from the double's exact binary value. 123456 becomes 1.235E+5, which
		// prints plainly as "123500"; 0.1 prints as "0.1".
		BigDecimal b = new BigDecimal(v).round(new MathContext(4));
		return b.stripTrailingZeros().toPlainString();
	}
}
