/*
 * Builds, when the class loads, a table that maps each plot state to a view, and turns a loaded
 * data set into points for the chosen state. Each series in a view pairs a presence test with a
 * value function. collect looks up the view and keeps the series whose presence test passes. It
 * then walks the averaged timestamps with a thinning stride, drops self-test rows unless told to
 * show all, and hands each point to a PointSink. averageInRange reuses collect to average each
 * series over a time window. Views go into a LinkedHashMap, so STATES and views() follow
 * registration order.
 */
package solvorix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Declarative description of the device's plot modes: every mode is a view
 * made of series, each defined by its value at an averaged timestamp and
 * whether this particular file has it. */
final class PlotData {

    /** Receives one point: series index, timestamp (s), value. */
    interface PointSink {
        /**
         * seconds is taken from d.timeAverage, and series is the Series.index, which
         * averageInRange uses directly as a slot in arrays of length 8, so every index fed here
         * must stay below 8.
         */
        void add(int series, double seconds, double value);
    }

    /**
     * collect tests this once per call for each series, not once per point, so it must depend only
     * on the file, not on a timestamp.
     */
    interface Presence {
        boolean test(solvorixData d);
    }

    /**
     * ts is an index into the averaged timestamps; of the lambdas below, only the LDSA and
     * lowpercentile ones read the gain flag.
     */
    interface Value {
        double at(solvorixData d, int ts, int averagingNumberOfPixels, boolean convertDeflectionToCorrectedGain);
    }

    static final class Series {
        /**
         * Slot handed to the sink: for series added with add it equals the position in the view,
         * for phase series the caller picks it, e.g. 1 to 4 in the quadrature phase angle view so
         * they follow its first series at 0.
         */
        final int index;
        final Presence present;
        final Value value;
        final int phase; // >= 0: only every 4th value, starting at this phase

        Series(int index, Presence present, Value value, int phase) {
            this.index = index;
            this.present = present;
            this.value = value;
            this.phase = phase;
        }
    }

    static final class View {
        final int state;
        final String title;
        final String yAxis;
        final String caption;
        final List<Series> series = new ArrayList<>();

        View(int state, String title, String yAxis, String caption) {
            this.state = state;
            this.title = title;
            this.yAxis = yAxis;
            this.caption = caption;
        }

        /**
         * The index is the current list size, so the first add gets 0 and the second gets 1;
         * returning this lets the static block chain calls.
         */
        View add(Presence present, Value value) {
            series.add(new Series(series.size(), present, value, -1));
            return this;
        }

        /**
         * Unlike add, the index comes from sourceIndex, and collect emits only where ts % 4 equals
         * phase, so four calls with phases 0 to 3 split one channel into four interleaved series.
         */
        View addPhase(int sourceIndex, int phase, Presence present, Value value) {
            series.add(new Series(sourceIndex, present, value, phase));
            return this;
        }
    }

    static Presence ch(String name) {
        return d -> d.channels.isPresent(name);
    }

    static Value avg(String name) {
        return (d, ts, a, gc) -> d.channels.get(name).avg[ts];
    }

    /**
     * Also requires the low-phase array, so a pulsed view's second series is skipped for files
     * that have the channel but no avgLow.
     */
    static Presence pulsed(String name) {
        return d -> d.channels.isPresent(name) && d.channels.get(name).avgLow != null;
    }

    static Value avgLow(String name) {
        return (d, ts, a, gc) -> d.channels.get(name).avgLow[ts];
    }

    /**
     * Reads the raw per-row array through d.rowOf(ts), whereas avg indexes its array by ts
     * directly.
     */
    static Value aux(String name) {
        return (d, ts, a, gc) -> d.channels.get(name).raw[d.rowOf(ts)];
    }

    /**
     * Must stay above the static block: static initialisers run in text order, so a later
     * declaration would leave it null when view() puts into it. Registering a state twice would
     * replace its view but keep its first position.
     */
    private static final Map<Integer, View> VIEWS = new LinkedHashMap<>();
    static final int[] STATES;

    static {
        view(solvorixView.ELECTROMETER, "Electrometer signal", "mV", "Electrometer signal")
                .add(ch("EM"), aux("EM"));
        // with gain conversion, the LDSA view shows the corrected LDSA
        view(solvorixView.LDSA, "Lung deposited surface area", "um^2/cm^3", "LDSA")
                .add(ch("LDSA"),
                        (d, ts, a, gc) -> gc ? d.channels.get("LDSAcorr").avg[ts]
                                : d.channels.get("LDSA").avg[ts]);
        view(solvorixView.LDSACORR, "Lung deposited surface area corrected", "um^2/cm^3", "LDSA corrected")
                .add(d -> d.fileVersion == solvorixData.FILEVERSION_PCB23 && d.channels.isPresent("LDSAcorr"), avg("LDSAcorr"));
        // With the gain flag set and a gain raw array present, the row's value is divided by that
        // row's gain and multiplied by d.startupgain, e.g. 50 / 2 * 1 = 25; otherwise the raw
        // value is used unchanged.
        view(solvorixView.LOWPERCENTILE, "LDSA 10%", "um^2/cm^3", "LDSA 10% percentile filter")
                .add(ch("lowpercentile"), (d, ts, a, gc) -> gc && d.channels.get("gain").raw != null
                        ? d.channels.get("lowpercentile").raw[d.rowOf(ts)] / d.channels.get("gain").raw[d.rowOf(ts)] * d.startupgain
                        : d.channels.get("lowpercentile").raw[d.rowOf(ts)]);
        view(solvorixView.ELECTROMETERZERO, "Electrometer zero", "mV", "Electrometer zero")
                .add(ch("EMzero"), avg("EMzero"));
        view(solvorixView.ELECTROMETER2, "Electrometer 2 signal", "mV", "Electrometer 2 signal")
                .add(ch("EM2"), aux("EM2"));
        view(solvorixView.ELECTROMETER2ZERO, "Electrometer 2 zero", "mV", "Electrometer 2 zero")
                .add(ch("EM2zero"), avg("EM2zero"));
        view(solvorixView.NUMBER, "Number", "pt/cm^3", "number")
                .add(ch("number"), avg("number"));
        view(solvorixView.DIAMETER, "Diameter", "nm", "diameter")
                .add(ch("diameter"), avg("diameter"));
        view(solvorixView.SURFACE, "Surface", "um^2/cm^3", "Particle surface area")
                .add(ch("surface"), avg("surface"));
        view(solvorixView.MASS, "Mass", "ug/m^3", "Particle mass")
                .add(ch("mass"), avg("mass"));
        view(solvorixView.SIGMA, "Sigma", "-", "Geometric standard deviation")
                .add(ch("sigma"), avg("sigma"));
        view(solvorixView.FLOW, "Flow", "l/min", "flow")
                .add(ch("flow"), avg("flow"));
        view(solvorixView.PHASEANGLE, "phase angle", "-", "phase angle")
                .add(ch("phaseangle"), avg("phaseangle"));
        view(solvorixView.BATTERY, "Battery voltage", "V", "Ubat")
                .add(ch("battvoltage"), avg("battvoltage"));
        view(solvorixView.TEMPERATURE, "Temperature", "\u00b0C", "Temperature")
                .add(ch("temperature"), avg("temperature"));
        view(solvorixView.TEMPERATUREBOX, "Temperature Box", "\u00b0C", "Temperature Box")
                .add(ch("temperature_box"), avg("temperature_box"));
        view(solvorixView.T_HEATER, "Heater Temperature", "\u00b0C", "Heater Temperature")
                .add(ch("T_heater"), avg("T_heater"));
        view(solvorixView.HUMIDITY, "Relative Humidity", "%", "RH")
                .add(ch("RH"), avg("RH"));
        view(solvorixView.PRESSURE, "Pressure", "mbar", "Barometric pressure")
                .add(ch("pressure"), avg("pressure"));
        // The value is -7935 times the natural log of the pressure average over 1013, narrowed to
        // float; an average of 1013 gives 0 and lower averages give positive values.
        view(solvorixView.HEIGHT, "Height", "masl", "Height above sea level")
                .add(ch("pressure"), (d, ts, a, gc) ->
                        (float) Math.log(d.channels.get("pressure").avg[ts] / 1013.0) * -7935f);
        // Shared by the next two views: both are present only when the RH and temperature channels
        // both exist.
        Presence tAndRh = d -> d.channels.isPresent("RH") && d.channels.isPresent("temperature");
        view(solvorixView.PARTIALPRESSURE, "Partial Pressure H2O", "Pa", "Partial pressure")
                .add(tAndRh, avg("partialPressure"));
        view(solvorixView.DEWPOINT, "Dewpoint", "\u00b0C", "dewpoint")
                .add(tAndRh, avg("dewpoint"));
        view(solvorixView.CO2, "CO2", "ppm", "CO2")
                .add(ch("CO2"), avg("CO2"));
        view(solvorixView.PUMPCURRENT, "Pump current", "mA", "Pump current")
                .add(ch("pumpcurrent"), avg("pumpcurrent"));
        view(solvorixView.HEATERPWM, "Heater PWM", "%", "Heater PWM")
                .add(ch("heater_pwm"), avg("heater_pwm"));
        // pulsed channels add their low-phase average as a second series
        view(solvorixView.DEPVOLTAGE, "Deposition voltage", "V", "Deposition voltage")
                .add(ch("depvoltage"), avg("depvoltage"))
                .add(pulsed("depvoltage"), avgLow("depvoltage"));
        view(solvorixView.UCOR, "Corona HV", "V", "Corona voltage")
                .add(ch("ucor"), avg("ucor"))
                .add(pulsed("ucor"), avgLow("ucor"));
        // The second series plots the raw ucor value at each row beside the onset average.
        view(solvorixView.ONSET, "Corona HV", "V", "Corona onset voltage")
                .add(ch("onset"), avg("onset"))
                .add(ch("ucor"), aux("ucor"));
        view(solvorixView.IDIFF, "Charging Current", "nA", "Charging current")
                .add(ch("idiff"), avg("idiff"))
                .add(pulsed("idiff"), avgLow("idiff"));
        view(solvorixView.IDIFFOFFSET, "Idiff offset", "nA", "Idiff offset")
                .add(ch("idiffoffset"), avg("idiffoffset"));
        view(solvorixView.IDIFF_AVERAGE, "Idiff average + max", "nA", "Idiff average + max")
                .add(ch("idiff_average"), avg("idiff_average"))
                .add(ch("idiff_max"), avg("idiff_max"));
        view(solvorixView.IDIFF_STDEV, "Idiff standard deviation", "nA", "Idiff standard deviation")
                .add(ch("idiff_stdev"), avg("idiff_stdev"));
        view(solvorixView.LAG_ON, "Lag on", "cs", "Lag on")
                .add(ch("lag_on"), avg("lag_on"));
        view(solvorixView.LAG_OFF, "Lag off", "cs", "Lag off")
                .add(ch("lag_off"), avg("lag_off"));
        // amplitudes in mV and in fA
        View amplitudes = view(solvorixView.AMPLITUDES, "Electrometer Amplitudes", "mV", "Electrometer amplitudes");
        View amplitudesFa = view(solvorixView.AMPLITUDES_FA, "Electrometer Amplitudes", "fA", "Electrometer amplitudes");
        // Adds five series to each view, at indices 0 to 4. The fA view multiplies each average by
        // 3, e.g. 2 becomes 6. Only the mV view then gets EM1proj as a sixth series at index 5.
        for (int ch = 1; ch <= 5; ++ch) {
            // A fresh final per pass, so each lambda captures its own channel name.
            final String name = "amplitude" + ch;
            amplitudes.add(ch(name), avg(name));
            amplitudesFa.add(ch(name), (d, ts, a, gc) -> 3.0F * d.channels.get(name).avg[ts]);
        }
        amplitudes.add(ch("EM1proj"), avg("EM1proj"));
        view(solvorixView.I1, "I1", "mV", "I1").add(ch("I1"), avg("I1"));
        view(solvorixView.Q1, "Q1", "mV", "Q1").add(ch("Q1"), avg("Q1"));
        View i2 = view(solvorixView.I2, "I2", "mV", "I2");
        View q2 = view(solvorixView.Q2, "Q2", "mV", "Q2");
        // Converts radians to degrees, e.g. an average of pi/2 becomes 90.
        View qpa = view(solvorixView.QUADRATURE_PHASEANGLE, "Quadrature phase angle", "\u00b0", "phase angle")
                .add(ch("quadrature_phaseangle1"),
                        (d, ts, a, gc) -> 180 / Math.PI * d.channels.get("quadrature_phaseangle1").avg[ts]);
        // I2 and Q2 each get four phase series at indices 0 to 3, all reading the same channel.
        // The quadrature view adds phases 0 to 3 at indices 1 to 4 after its index-0 series, so at
        // ts = 6 only phase 2 is emitted: to index 2 in I2 and to index 3 here.
        for (int ch = 0; ch < 4; ++ch) {
            i2.addPhase(ch, ch, ch("I2"), avg("I2"));
            q2.addPhase(ch, ch, ch("Q2"), avg("Q2"));
            qpa.addPhase(ch + 1, ch, ch("quadrature_phaseangle2"),
                    (d, ts, a, gc) -> 180 / Math.PI * d.channels.get("quadrature_phaseangle2").avg[ts]);
        }
        // size distribution on 8 bins
        View sizeClasses = view(solvorixView.SIZECLASSES, "Number Per Bin", "dN/dlogD", "Number Per Bin");
        for (int bin = 0; bin < 8; ++bin) {
            // b is a per-pass final so each of the eight lambdas keeps its own row of
            // sizedistributionAv; all eight share one presence flag.
            final int b = bin;
            sizeClasses.add(d -> d.has_realsizedistribution, (d, ts, a, gc) -> d.sizedistributionAv[b][ts]);
        }
        // Each point is amplitude2's average divided by amplitude1's at the same ts, e.g. 3 over
        // 1.5 gives 2.
        view(solvorixView.RATIO, "Electrometer ratio", "-", "Electrometer 2 / Electrometer 1")
                .add(ch("amplitude2"), (d, ts, a, gc) ->
                        d.channels.get("amplitude2").avg[ts] / d.channels.get("amplitude1").avg[ts]);
        view(solvorixView.GAIN, "Gain", "a.u.", "gain")
                .add(ch("gain"), aux("gain"));

        // Runs after every registration above, so all those views are included.
        STATES = VIEWS.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    private static View view(int state, String title, String yAxis, String caption) {
        View v = new View(state, title, yAxis, caption);
        VIEWS.put(state, v);
        return v;
    }

    private PlotData() {
    }

    /**
     * Returns null for a state that was never registered.
     */
    static View view(int state) {
        return VIEWS.get(state);
    }

    static boolean hasData(View view, solvorixData d) {
        // a mode only has data when its first series is present
        return !view.series.isEmpty() && view.series.get(0).present.test(d);
    }

    /** Averages each series over the [from, to] seconds interval, one value per
     * series (NaN for series without values). */
    static double[] averageInRange(solvorixData d, int state, boolean showAll,
                                   boolean convertDeflectionToCorrectedGain, double fromSeconds, double toSeconds) {
        // Eight slots, the series count of the size-class view; a series index of 8 or more would
        // throw ArrayIndexOutOfBoundsException.
        double[] sum = new double[8];
        int[] count = new int[8];
        // Points pass through the same thinning and self-test filter as the chart, so only drawn
        // points count; an unregistered state gives no points and all NaN.
        collect(d, state, showAll, convertDeflectionToCorrectedGain, (s, t, value) -> {
            // Both bounds are inclusive, and NaN or infinite values are kept out of both sum and
            // count, e.g. 2, NaN and 4 inside the window average to 3.
            if (t >= fromSeconds && t <= toSeconds && !Double.isNaN(value) && !Double.isInfinite(value)) {
                sum[s] += value;
                ++count[s];
            }
        });
        double[] result = new double[8];
        for (int s = 0; s < result.length; ++s)
            result[s] = count[s] > 0 ? sum[s] / count[s] : Double.NaN;
        return result;
    }

    static String displayUnit(String unit) {
        // Turns ^2 and ^3 into superscripts and a standalone u before m or g into mu, e.g.
        // "ug/m^3" becomes "μg/m³"; the word boundaries leave a u inside a longer word alone.
        return unit.replace("^2", "\u00b2").replace("^3", "\u00b3").replaceAll("\\bu(m|g)\\b", "\u03bc$1");
    }

    static List<View> views() {
        // A copy in registration order, so callers cannot add or remove views, though each View's
        // own series list can still be changed.
        return Collections.unmodifiableList(new ArrayList<>(VIEWS.values()));
    }

    /** Emits the points of a state's present series, thinned out for very long
     * files. */
    static void collect(solvorixData d, int state, boolean showAll,
                        boolean convertDeflectionToCorrectedGain, PointSink sink) {
        View view = VIEWS.get(state);
        if (view == null)
            return;
        // Integer length over MAX_POINTS_TO_DISPLAY, at least 1; an even stride above 1 is lowered
        // by one, e.g. 4 becomes 3. An odd stride is coprime to 4, so ts still cycles through all
        // four phases used by phase series, whereas stride 2 would never emit phases 1 and 3.
        int skippingNumberOfPixelsForReduction = Math.max(1, d.timeAverage.length / solvorixView.MAX_POINTS_TO_DISPLAY);
        if (skippingNumberOfPixelsForReduction % 2 == 0 && skippingNumberOfPixelsForReduction > 1)
            skippingNumberOfPixelsForReduction--;
        // d.averageOver over d.interval, clamped to at least 1, e.g. 10 over 2 gives 5; an
        // averageOver of 1 or less skips the division. The result goes to every Value as its third
        // argument.
        int averagingNumberOfPixels = d.averageOver;
        if (averagingNumberOfPixels > 1)
            averagingNumberOfPixels /= d.interval;
        if (averagingNumberOfPixels < 1)
            averagingNumberOfPixels = 1;
        // With a sub-second interval and no thinning yet, only every third row is used; the stride
        // stays odd, as above.
        if (d.interval < 1 && skippingNumberOfPixelsForReduction == 1)
            skippingNumberOfPixelsForReduction = 3;

        // Presence is tested once per call, and with no present series the method returns before
        // calling the sink at all.
        List<Series> present = new ArrayList<>();
        for (Series s : view.series)
            if (s.present.test(d))
                present.add(s);
        if (present.isEmpty())
            return;

        for (int ts = 0; ts < d.timeAverage.length; ts += skippingNumberOfPixelsForReduction) {
            // The status word is read at d.rowOf(ts), the same row aux values use; rows with the
            // STATUS_SELFTEST bit set are dropped unless showAll is true.
            if (showAll || (d.status[d.rowOf(ts)] & d.STATUS_SELFTEST) == 0)
                for (Series s : present) {
                    if (s.phase >= 0 && ts % 4 != s.phase)
                        continue;
                    sink.add(s.index, d.timeAverage[ts],
                            s.value.at(d, ts, averagingNumberOfPixels, convertDeflectionToCorrectedGain));
                }
        }
    }
}
