/*
 * Holds every known channel by name and drives the per-file pipeline over them. The order of calls
 * matters: detectColumn fills column indexes, and only then can allocateRaw judge presence and
 * pick the parsed list; treatEmptyAsNotReported must come before allocateRaw for the NaN prefill
 * to happen. Next come parseRow for each row and holdLastReported. For averaging, allocateAveraged
 * builds the averaged and pulsed lists, then each bin runs startBin, accumulate, and finishBin or
 * finishPulsedBin, and finishAveraging comes last. The three lists and the emptyMeansNotReported
 * flag are the state shared between these steps.
 */
package solvorix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All {@link Channel}s known to the application: the master registry
 * ({@link #standard()}) and the per-file state of parsing and averaging.
 */
final class ChannelSet {

    /**
     * Insertion order is the parse order, so a derived channel must be added after the channels it
     * reads; partialPressure follows temperature and RH, and dewpoint follows partialPressure.
     */
    private final Map<String, Channel> byName = new LinkedHashMap<>();

    /** The master registry with the built-in channels. */
    static ChannelSet standard() {
        ChannelSet s = new ChannelSet();
        // The channels referenced below are captured for deriving and gating the ones added after them.
        Channel ldsa = s.add(Channel.column("LDSA", Channel.Parse.EMPTY_IS_NAN, Channel.Averaging.MEAN, "LDSAAv", "LDSA", "ldsa"));
        // Pulsed: high-phase samples add into avg and low-phase samples into avgLow;
        // finishAveraging can then replace a zero first bin from the second.
        s.add(Channel.column("idiff",  Channel.Parse.SKIP_EMPTY, Channel.Averaging.PULSED, "idiffAvHigh", "idiff").lowName("idiffAvLow").fixFirstBin());
        s.add(Channel.column("ucor",   Channel.Parse.SKIP_EMPTY, Channel.Averaging.PULSED, "ucorAvHigh", "ucor", "HV", "high_voltage").lowName("ucorAvLow").fixFirstBin());
        Channel em = s.add(Channel.column("EM", Channel.Parse.STRICT, Channel.Averaging.NONE, null, "EM", "EM1", "electrometer_voltage"));
        // EMzero is present if an EM_offset column exists or, failing that, whenever EM is
        // present.
        s.add(Channel.column("EMzero", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "EMzeroAv", "EM_offset").orPresentWith(em));
        s.add(Channel.column("depvoltage", Channel.Parse.SKIP_EMPTY, Channel.Averaging.NONE, "depvoltageAvHigh", "DV", "TEM-V").lowName("depvoltageAvLow"));
        Channel em2 = s.add(Channel.column("EM2", Channel.Parse.STRICT, Channel.Averaging.NONE, null, "EM2"));
        // EMzero-style computed channel: it gets a raw array when EM2 is present, but parseRow
        // never writes it, because isParsed is false when there are neither headers nor a
        // derivation.
        s.add(Channel.computed("EM2zero", Channel.Averaging.MEAN, "EM2zeroAv", em2));

        s.add(Channel.column("idiff_average", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "idiff_averageAv", "idiff_av"));
        s.add(Channel.column("idiffoffset", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "idiffoffsetAv", "idiff_offset", "diffusion_current_offset", "idiff0"));
        s.add(Channel.column("idiff_stdev", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "idiff_stdevAv", "i_stdv"));
        s.add(Channel.column("idiff_max", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "idiff_maxAv", "idiffmx"));
        s.add(Channel.column("amplitude1", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "amplitude1Av", "A1", "amplitude_1f"));
        s.add(Channel.column("amplitude2", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "amplitude2Av", "A2", "amplitude_2f"));
        s.add(Channel.column("amplitude3", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "amplitude3Av", "A3"));
        s.add(Channel.column("amplitude4", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "amplitude4Av", "A4"));
        s.add(Channel.column("amplitude5", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "amplitude5Av", "A5"));
        // Divides the double sum in double before narrowing to float, rather than narrowing the
        // sum first.
        s.add(Channel.column("T_heater", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN_DOUBLE_DIVISION, "T_heaterAv", "Tpr"));
        s.add(Channel.column("phaseangle", Channel.Parse.STRICT,    Channel.Averaging.MEAN, "phaseangleAv", "phase_angle"));
        s.add(Channel.column("lag_on",     Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "lag_onAv", "lag_on").transform(ChannelSet::lagPercent));
        s.add(Channel.column("lag_off",    Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "lag_offAv", "lag_off").transform(ChannelSet::lagPercent));
        // Fields are parsed with Integer.parseInt, so a value like "3.5" throws
        // NumberFormatException; the bin mean is truncated toward zero.
        s.add(Channel.column("onset",      Channel.Parse.SKIP_EMPTY_INTEGER, Channel.Averaging.MEAN_TRUNCATED, "onsetAv", "onset"));
        s.add(Channel.column("battvoltage", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "battvoltageAv", "bat", "battery_voltage"));
        s.add(Channel.column("pumpcurrent", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "pumpcurrentAv", "Ipump", "pump_current"));
        s.add(Channel.column("heater_pwm", Channel.Parse.STRICT, Channel.Averaging.MEAN, "heater_pwmAv", "heater_small_duty_cycle", "heater_DC"));
        s.add(Channel.column("temperature_box", Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "temperature_boxAv", "heater_T"));
        s.add(Channel.column("humidity_corr", Channel.Parse.SKIP_EMPTY, Channel.Averaging.NONE, null, "RH_corr"));

        // A row too short to reach the column is skipped, while an empty field is stored as 0.
        s.add(Channel.column("mass",      Channel.Parse.SKIP_MISSING_EMPTY_IS_ZERO, Channel.Averaging.MEAN, "massAv", "mass", "particle_mass"));
        s.add(Channel.column("surface",   Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "surfaceAv", "surface"));
        s.add(Channel.column("number",    Channel.Parse.SKIP_MISSING_EMPTY_IS_ZERO, Channel.Averaging.MEAN, "numberAv", "number", "particle_number_concentration"));
        s.add(Channel.column("diameter",  Channel.Parse.SKIP_EMPTY, Channel.Averaging.MEAN, "diameterAv", "diam", "average_particle_diameter"));
        // Matches any header that contains either alias; when several columns match, the last one
        // passed to detectColumn wins.
        s.add(Channel.column("sigma", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "sigmaAv", "Geo. Std. Dev.", "sigma")
                     .matchContains());

        Channel t = s.add(Channel.column("temperature", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "temperatureAv", "T", "temperature", "temp_celsius_sht41"));
        Channel rh = s.add(Channel.column("RH", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "RHAv", "RH", "relative_humidity"));
        // Both derived channels below are computed only for rows that reach both columns with
        // non-empty temperature and humidity fields.
        Channel.Condition tAndRh = f -> f.length > Math.max(t.column, rh.column) && !f[t.column].isEmpty() && !f[rh.column].isEmpty();
        // Example: T=20 and RH=50 give 4060/256≈15.86 and exp(0.84)≈2.32, so psat≈2319 and the
        // result is ≈1160.
        Channel pp = s.add(Channel.derived("partialPressure", Channel.Averaging.MEAN, "partialPressureAv", row -> {
            float psat = (float) (1000 * Math.exp(16.7 - 4060 / (t.raw[row] + 236)));
            return psat * rh.raw[row] / 100;
        }, t, rh).when(tAndRh));
        // Inverts the same formula. For pp≈1160: log(1.16)≈0.148 and 4060/16.55≈245.3, giving
        // ≈9.3. With RH=0, pp is 0, the log is -infinity and the result is -236.
        s.add(Channel.derived("dewpoint", Channel.Averaging.MEAN, "dewpointAv", row -> (float) (4060 / (16.7 - Math.log(pp.raw[row] / 1000)) - 236), t, rh).when(tAndRh));
        // Fields starting with "nan" become -1, and this check runs before the empty-field rules.
        s.add(Channel.column("flow", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "flowAv", "flow").nanAs(-1f));
        // Values above 10000 are divided by 100, e.g. 101325 becomes 1013.25; smaller values pass
        // through unchanged.
        s.add(Channel.column("pressure", Channel.Parse.SKIP_MISSING_OR_EMPTY, Channel.Averaging.MEAN, "pressureAv", "P")
                     .transform(v -> v > 10000 ? v / 100 : v));

        Channel i1 = s.add(Channel.column("I1", Channel.Parse.STRICT, Channel.Averaging.MEAN, "I1_av", "I1"));
        Channel i2 = s.add(Channel.column("I2", Channel.Parse.STRICT, Channel.Averaging.MEAN, "I2_av", "I2"));
        Channel q1 = s.add(Channel.column("Q1", Channel.Parse.STRICT, Channel.Averaging.MEAN, "Q1_av", "Q1"));
        Channel q2 = s.add(Channel.column("Q2", Channel.Parse.STRICT, Channel.Averaging.MEAN, "Q2_av", "Q2"));
        s.add(Channel.derived("quadrature_phaseangle1", Channel.Averaging.MEAN, "quadrature_phaseangle1_av", row -> (float) Math.atan2(i1.raw[row], q1.raw[row]), i1, q1));
        s.add(Channel.derived("quadrature_phaseangle2", Channel.Averaging.MEAN, "quadrature_phaseangle2_av", row -> (float) Math.atan2(i2.raw[row], q2.raw[row]), i2, q2));
        s.add(Channel.column("EM1proj", Channel.Parse.STRICT, Channel.Averaging.MEAN, "EM1projAv", "EM1proj"));
        s.add(Channel.column("CO2", Channel.Parse.STRICT, Channel.Averaging.MEAN, "CO2Av", "CO2"));

        s.add(Channel.column("gain", Channel.Parse.SKIP_EMPTY, Channel.Averaging.NONE, null, "EMgain", "f1"));

        s.add(Channel.computed("LDSAcorr", Channel.Averaging.MEAN, "LDSAAvCorr", ldsa));
        // presentWith is null here, so the channel counts as present only after markPresent or
        // allocate.
        s.add(Channel.filled("lowpercentile", Channel.Averaging.NONE, null));
        return s;
    }

    /** Fractions below 1 become whole percent; other values are truncated. */
    private static float lagPercent(float v) {
        // Example: 0.25 becomes 25 and 3.7 becomes 3; negative fractions are scaled too, so -0.5
        // becomes -50.
        return v < 1 ? (int) (100 * v) : (int) v;
    }

    // --- registry ---

    private Channel add(Channel c) {
        // A duplicate name replaces the earlier channel but keeps the first insertion position.
        byName.put(c.name, c);
        return c;
    }

    Channel get(String name) {
        // Unknown names throw rather than return null, so isPresent also throws for them.
        Channel c = byName.get(name);
        if (c == null)
            throw new IllegalArgumentException("unknown channel " + name);
        return c;
    }

    boolean isPresent(String name) {
        return get(name).isPresent();
    }

    List<Channel> all() {
        // Returns a snapshot, so later add calls do not show up in a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(byName.values()));
    }

    // --- per-file state ---

    /** Channels parsed per row, averaged, and averaged by phase for the current file. */
    private List<Channel> parsed = Collections.emptyList();
    /**
     * Empty until allocateRaw or allocateAveraged, so the per-row and per-bin calls do nothing
     * before those run.
     */
    private List<Channel> averaged = Collections.emptyList();
    private List<Channel> pulsed = Collections.emptyList();

    /** Assign the column index to every channel whose headers match {@code header}. */
    void detectColumn(String header, int column) {
        // Every channel is checked, so one header can set several channels, and a later matching
        // header overwrites an earlier column.
        for (Channel c : byName.values())
            if (c.matchesHeader(header))
                c.column = column;
    }

    /** Set all non-integer channels with headers to skip missing or empty fields; gaps are filled by {@link #holdLastReported()}. */
    private boolean emptyMeansNotReported;
    /**
     * STRICT, EMPTY_IS_NAN and the other modes all become SKIP_MISSING_OR_EMPTY; integer channels
     * keep their mode. Skipped fields keep the NaN prefill from allocateRaw.
     */
    void treatEmptyAsNotReported() {
        emptyMeansNotReported = true;
        for (Channel c : byName.values())
            if (c.headers.length > 0 && c.parse() != Channel.Parse.SKIP_EMPTY_INTEGER)
                c.setParse(Channel.Parse.SKIP_MISSING_OR_EMPTY);
    }

    /**
     * Example: [NaN, NaN, 3, NaN, 5] becomes [3, 3, 3, 3, 5]. Leading gaps take the first reported
     * value, and later gaps copy their left neighbour.
     */
    static void holdLastReported(float[] values) {
        int s;
        for (s = 0; s < values.length && Float.isNaN(values[s]); s++);
        // An empty array also lands here and is left unchanged.
        if (s == values.length) { // Nothing reported at all: zeros.
            Arrays.fill(values, 0);
            return;
        }
        for (int i = 0; i < s; i++)
            values[i] = values[s];
        for (int i = s + 1; i < values.length; i++) {
            if (Float.isNaN(values[i])) // Forward-fill gaps with the last reported value.
                values[i] = values[i - 1];
        }
    }

    /**
     * Applies to every channel with a raw array, derived ones included, and does nothing unless
     * treatEmptyAsNotReported was called.
     */
    void holdLastReported() {
        if (!emptyMeansNotReported)
            return;
        for (Channel c : byName.values()) {
            if (c.raw != null)
                holdLastReported(c.raw);
        }
    }

    /** Allocate raw series of all present channels and decide which are parsed. */
    void allocateRaw(int rows) {
        // Rebuilt on each call, and each present channel gets a fresh array of rows entries.
        parsed = new ArrayList<>();
        for (Channel c : byName.values())
            if (c.isPresent()) {
                c.raw = new float[rows];
                if (emptyMeansNotReported)
                    Arrays.fill(c.raw, Float.NaN); // marks rows without a reported value
                if (c.isParsed())
                    parsed.add(c);
            }
    }

    /**
     * Only shortens arrays; an array already at rows or shorter is left as it is.
     */
    void trimRaw(int rows) {
        for (Channel c : byName.values())
            if (c.raw != null && c.raw.length > rows)
                c.raw = Arrays.copyOf(c.raw, rows);
    }

    /** Whether this set has the same channels present as {@code o}, i.e. the same data columns. */
    boolean sameChannels(ChannelSet o) {
        // Presence is judged by a non-null raw array; a name missing from o counts as having no
        // data.
        for (Channel c : byName.values()) {
            Channel other = o.byName.get(c.name);
            if ((c.raw != null) != (other != null && other.raw != null))
                return false;
        }
        return true;
    }

    /** Append up to {@code count} values of each present channel from {@code o}, read from {@code from}, at index {@code at}. */
    void appendRaw(ChannelSet o, int at, int from, int count) {
        for (Channel c : byName.values()) {
            if (c.raw == null)
                continue;
            float[] source = o.byName.get(c.name).raw;
            // Arrays.copyOf pads with zeros or truncates to exactly at + count.
            c.raw = Arrays.copyOf(c.raw, at + count);
            // The copy is clamped to what the source holds. Example: count 10, from 20 and source
            // length 25 copy 5 values, and the rest stay zero.
            System.arraycopy(source, from, c.raw, at, Math.max(0, Math.min(count, source.length - from)));
        }
    }

    void parseRow(String[] fields, int row) {
        // Channels run in registration order, so a derivation reads inputs already filled for this
        // row.
        for (Channel c : parsed)
            c.parse(fields, row);
    }

    void allocateAveraged(int bins) {
        averaged = new ArrayList<>();
        pulsed = new ArrayList<>();
        for (Channel c : byName.values())
            if (c.averaging() != Channel.Averaging.NONE && c.isPresent()) {
                c.allocateAveraged(bins);
                averaged.add(c);
                if (c.averaging() == Channel.Averaging.PULSED)
                    pulsed.add(c);
            }
    }

    void startBin() {
        for (Channel c : averaged)
            c.startBin();
    }

    void accumulate(int bin, int row, boolean highPhase) {
        // Non-pulsed channels add into the running sum, which startBin must reset; pulsed channels
        // add straight into the bin.
        for (Channel c : averaged)
            c.accumulate(bin, row, highPhase);
    }

    void finishPulsedBin(int bin, int high, int low) {
        for (Channel c : pulsed)
            c.finishPulsedBin(bin, high, low);
    }

    /**
     * Pulsed channels are skipped because finishPulsedBin normalizes them. With valid 0, the float
     * modes give NaN or infinity, while MEAN_TRUNCATED gives 0 for a zero sum.
     */
    void finishBin(int bin, int valid) {
        for (Channel c : averaged)
            if (c.averaging() != Channel.Averaging.PULSED)
                c.finishBin(bin, valid);
    }

    /**
     * Runs once after all bins, replacing a zero bin 0 of avg and avgLow with bin 1 for pulsed
     * channels that asked for it.
     */
    void finishAveraging() {
        for (Channel c : pulsed)
            if (c.fixesFirstBin())
                c.fixFirstBinAfterAveraging();
    }
}
