package solvorix;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.function.IntFunction;

/** Test files: the kept samples under data/, Solvorix 2 files written on demand, and reading. */
final class TestData {
    private TestData() {}

    /** A sample file kept under src/test/resources/data. */
    static File sample(String name) {
        try {
            return new File(TestData.class.getResource("/data/" + name).toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The header of a Solvorix 2 file (hardware 3.1, firmware 340). */
    static String p2Header(String serial, String start) {
        return "Solvorix 2 SN " + serial + "\nFirmware: 340\nHardware: 3.1\nStart: " + start;
    }

    /** Writes a file: the header lines, the column line and one line per row. */
    static File write(File dir, String name, String header, String columns, int rows, IntFunction<String> row)
            throws IOException {
        StringBuilder text = new StringBuilder(header).append('\n').append(columns).append('\n');
        for (int i = 0; i < rows; i++) {
            text.append(row.apply(i)).append('\n');
        }
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** A clean Solvorix 2 recording: 1 s rows of LDSA 20 + (i % 10), number, diameter, T, RH, flow, status. */
    static File p2(File dir, String name, String serial, String start, int rows) throws IOException {
        return write(dir, name, p2Header(serial, start), "time\tLDSA\tnumber\tdiam\tT\tRH\tflow\terror", rows,
                i -> i + "\t" + (20 + i % 10) + "\t" + (5000 + i) + "\t40\t22\t45\t0.50\t0");
    }

    /** A positive random walk in steps of about 1 (seed 7), a signal two devices can be matched on. */
    static double[] randomWalk(int length) {
        java.util.Random random = new java.util.Random(7);
        double[] signal = new double[length];
        for (int i = 1; i < length; i++) {
            signal[i] = Math.max(1, signal[i - 1] + random.nextGaussian());
        }
        return signal;
    }

    /** Reads a file as the loading thread of the main window does. */
    static solvorixData read(File f) {
        solvorixData d = new solvorixData();
        d.callback = message -> { };
        d.f = f;
        d.run();
        return d;
    }
}
