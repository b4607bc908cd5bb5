package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The column model of the output file: which columns a file has and how its rows format.
 *
 * <p>The column set depends on the file version and the export options; each channel is
 * exported at most once. Remaining channels without a dedicated column are exported under
 * their own name when auxiliary data is exported.
 */
final class DataExport {
    /** Formats the value of one column for an averaged data point. */
    interface Value {
        String at(int i);
    }

    static final class Column {
        final String header;
        final String unit;
        final Value value;

        Column(String header, String unit, Value value) {
            this.header = header;
            this.unit = unit;
            this.value = value;
        }
    }

    /**
     * These formats use the default locale, so the decimal separator can be a comma.
     */
    private static final DecimalFormat TWO = new DecimalFormat("##.##");
    private static final DecimalFormat ONE = new DecimalFormat("##.#");
    private static final DecimalFormat ZERO = new DecimalFormat("##");
    private static final DecimalFormat EIGHT = new DecimalFormat("##.########");
    private static final DecimalFormat ANY = new DecimalFormat("0.####");

    private DataExport() {}

    /** File versions whose size distribution is not exported as size bin columns. */
    private static boolean scanning(solvorixData d) {
        // For these versions the size distribution goes into no bin columns.
        return d.fileVersion == solvorixData.FILEVERSION_SMPS
                || d.fileVersion == solvorixData.FILEVERSION_SMPS_PSI
                || d.fileVersion == solvorixData.FILEVERSION_NANOSCAN;
    }

    /** The columns of one file, in output order. */
    static List<Column> columns(solvorixData d) {
        List<Column> cols = new ArrayList<>();
        // Names already exported, plus the "size bins" marker. The catch-all loop below skips
        // everything in this set.
        Set<String> done = new HashSet<>();
        ChannelSet ch = d.channels;
        // Version 100 exports number/diameter/sigma as Number/gMean/GSD. The later particleMetrics
        // calls then skip them as done.
        boolean smps = d.fileVersion == solvorixData.FILEVERSION_SMPS;
        if (d.exportTimeStamp) {
            cols.add(new Column("TimeStamp", "DD.MM.YYYY", i -> d.constructTimeStamp(d.timeAverage[i])));
        }
        cols.add(new Column("Time", "s", i -> ONE.format(d.timeAverage[i] + d.timeoffset)));
        boolean p2 = d.fileVersion == solvorixData.FILEVERSION_P2;
        averaged(cols, done, d, "LDSA", "LDSA", "um^2/cm^3", TWO);
        if (ch.isPresent("LDSA") && d.fileVersion == solvorixData.FILEVERSION_PCB23)
            averaged(cols, done, d, "LDSAcorr", "LDSAcorr", "um^2/cm^3", TWO);
        // This is marked even when absent or not exported above, so the catch-all never emits it.
        done.add("LDSAcorr"); //never exported under its own name later
        if (smps) {
            averaged(cols, done, d, "number", "Number", "1/cm^3", ZERO);
            averaged(cols, done, d, "diameter", "gMean", "nm", ONE);
            averaged(cols, done, d, "sigma", "GSD", "-", TWO);
        }

        if (p2) {
            // For version 6 these columns come before the auxiliary ones. The repeated calls
            // further down add nothing.
            particleMetrics(cols, done, d);
            if (d.exportAuxiliaryData) amplitudes(cols, done, d);
        }
        if (d.exportAuxiliaryData) {
            averaged(cols, done, d, "temperature", "T", "\u00b0C", ONE);
            averaged(cols, done, d, "RH", "RH", "%", ONE);
            if (ch.isPresent("pressure")) {
                averaged(cols, done, d, "pressure", d.fileVersion == solvorixData.FILEVERSION_P2 ? "p" : "P", "mbar", ONE);
                //altitude from the barometric formula
                cols.add(new Column("altitude", "masl", i -> ONE.format((float)Math.log(value(d, ch.get("pressure"), i, false) / 1013.0) * -7935)));
            }
            if (ch.isPresent("ucor")) {
                // These Hi/Lo pairs bypass averaged, so the channel is marked done here by hand.
                cols.add(new Column("UcorHi", "V", i -> ZERO.format(value(d, ch.get("ucor"), i, false))));
                cols.add(new Column("UcorLo", "V", i -> ZERO.format(value(d, ch.get("ucor"), i, true))));
                done.add("ucor");
            }
            if (ch.isPresent("idiff")) {
                cols.add(new Column("IdiffHi", "nA", i -> TWO.format(value(d, ch.get("idiff"), i, false))));
                cols.add(new Column("IdiffLo", "nA", i -> TWO.format(value(d, ch.get("idiff"), i, true))));
                done.add("idiff");
            }
            // The header becomes EM1zero when a second EM channel exists.
            averaged(cols, done, d, "EMzero", ch.isPresent("EM2zero") ? "EM1zero" : "EMzero", "mV", TWO);
            averaged(cols, done, d, "EM2zero", "EM2zero", "mV", TWO);
            averaged(cols, done, d, "flow", "flow", "l/min", TWO);
            
            // A status column, not a channel, so it is not tracked in done.
            if (d.has_error) cols.add(new Column("error", "-", i -> String.valueOf(d.statusAv[i]))); //status word of the row
            
            averaged(cols, done, d, "depvoltage", "DV", "V", ZERO);
            particleMetrics(cols, done, d);
            amplitudes(cols, done, d);
            //remaining channels under their own name
            for (Channel c : ch.all()) {
                if (c.isPresent() && !done.contains(c.name)) {
                    averaged(cols, done, d, c.name, c.name, "-", ANY);
                }
            }
        }
        // Without auxiliary data the particle metrics follow LDSA directly.
        if (!d.exportAuxiliaryData) particleMetrics(cols, done, d);
        if (d.withGPS) {
            cols.add(new Column("Lat", "\u00b0" , i -> EIGHT.format(d.latitude[i])));
            cols.add(new Column("Long", "\u00b0", i -> EIGHT.format(d.longitude[i])));
        }
        return cols;
    }

    /** The particle metrics and, where available, the size bin columns. */
    private static void particleMetrics(List<Column> cols, Set<String> done, solvorixData d) {
        averaged(cols, done, d, "number", "number", "1/cm^3", ZERO);
        averaged(cols, done, d, "diameter", "diameter", "nm", ONE);
        if (d.fileVersion != solvorixData.FILEVERSION_P2) averaged(cols, done, d, "sigma", "sigma", "-", TWO);
        averaged(cols, done, d, "surface", "surface", "um^2/cm^3", TWO);
        averaged(cols, done, d, "mass", "mass", "ug/m^3", TWO);
        // The marker in done keeps the bins from being added a second time by a later call.
        if (d.has_realsizedistribution && !scanning(d) && d.sizedistributionAv != null && !done.contains("size bins")) {
            //the size bins appear only once
            done.add("size bins");
            //size bin columns in ascending diameter order
            DecimalFormat bin = new DecimalFormat("0.00");
            Integer[] order = new Integer[d.SMPSbins];
            for (int k = 0; k < order.length; k++) order[k] = k;
            // Only the column order is sorted. Each column still reads its original bin k.
            Arrays.sort(order, (a, b) -> Float.compare(d.SMPSdiameters[a], d.SMPSdiameters[b]));
            for (int k : order) { //column and data row has to correspond in order
                cols.add(new Column("n" + bin.format(d.SMPSdiameters[k]), "dN/dlogD", i -> ZERO.format(d.sizedistributionAv[k][i])));
            }
        }
    }

    private static void amplitudes(List<Column> cols, Set<String> done, solvorixData d) {
        for (int k = 1; k <= 5; k++)
            averaged(cols, done, d, "amplitude" + k, "A" + k, "mV", TWO);
    }

    /** An average column, provided such a channel is present and not yet exported. */
    private static void averaged(List<Column> cols, Set<String> done, solvorixData d,
            String name, String header, String unit, DecimalFormat f) {
        if (done.contains(name) || !d.channels.isPresent(name)) {
            return;
        }
        done.add(name);
        Channel c = d.channels.get(name);
        if (c.avg != null) {
            cols.add(new Column(header, unit, i -> f.format(c.avg[i])));
        } else if (c.raw != null) {
            //without averages the raw sample of the row's first data row is exported
            cols.add(new Column(header, unit, i -> f.format(value(d, c, i, false))));
        }
    }

    /** The average of point i, or of its low phase; without averages the raw sample of its first data row. */
    private static float value(solvorixData d, Channel c, int i, boolean low) {
        if (c.avg == null) return c.raw[Math.min(d.rowOf(i), c.raw.length - 1)];
        return low ? c.lowOrMean(i) : c.avg[i];
    }

    /** The header block written at the top of an output file. */
    static void writeHeader(solvorixData d, BufferedWriter w) throws IOException {
        DecimalFormat df = new DecimalFormat("##.##");
        DecimalFormat df3 = new DecimalFormat("##.###");
        String nl = System.getProperty("line.separator");
        w.write("[solvorix java tool version " + df3.format(solvorixData.VERSION) + " output file]" + nl);
        w.write("[Data recorded with solvorix " + d.SerialNumber + " running firmware " + df.format(d.SWversion) + "]" + nl);
        w.write("[File start date: " + d.startDate + "]" + nl);
        w.write("[File start time: " + d.startTime + "]" + nl);
        w.write(nl);
        List<Column> cols = columns(d);
        // Every field, including the last, ends with a tab, the same as in the data rows.
        for (Column c : cols)
            w.write(c.header + "\t");
        w.write(nl);
        if (d.exportUnits) {
            for (Column c : cols)
                w.write(c.unit + "\t");
            w.write(nl);
        }
    }

    /** Writes every averaged row that is not a self test, columns tab-separated. */
    static void writeData(solvorixData d, BufferedWriter w) throws IOException {
        // This matches the header columns only while the export options stay unchanged between the
        // two calls.
        List<Column> cols = columns(d);
        String nl = System.getProperty("line.separator");
        for (int i = 0; i < d.averagedPoints(); i++) {
            // Self-test rows are dropped from the output entirely.
            if ((d.statusAv[i] & d.STATUS_SELFTEST) != 0) continue;
            for (Column c : cols)
                w.write(c.value.at(i) + "\t");
            w.write(nl);
        }
    }
}
