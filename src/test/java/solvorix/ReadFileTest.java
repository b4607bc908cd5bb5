/*
 * Checks that reading each supported file kind through TestData.read fills solvorixData with the
 * expected file version, header fields, row count, time axis and channel values. Most tests read a
 * kept sample or a file that TestData.write builds in the temporary directory, then assert on the
 * fields that solvorixData.run has set. Several tests first rewrite a sample with a regex or a
 * replace, to see how short rows, unparsable values, empty bins or a selftest at the end of the
 * file are handled. The PCB test goes on to plotting and averaging through PlotData.collect and
 * recalculate, and the station test reads the failure reason from the "solvorix" logger.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening each kind of file that solvorixData.readFile recognises. */
class ReadFileTest {

    /**
     * JUnit injects a fresh directory for each test method under its default per-method lifecycle,
     * so tests that write the same file name do not see each other's files.
     */
    @TempDir
    File dir;

    /**
     * Shared check of the header fields and the kept row count; each named channel only has to be
     * present, and its values are asserted by the caller.
     */
    private static void assertFile(solvorixData d, int version, String serial, String date, String time, int rows,
            String... channels) {
        assertEquals(version, d.fileVersion, "file version");
        assertEquals(serial, d.SerialNumber);
        assertEquals(date, d.startDate);
        assertEquals(time, d.startTime);
        // datapoints counts kept rows, not lines of the file: rowsThatFailToParseTakeNoRow gets 29
        // from 30 written lines.
        assertEquals(rows, d.datapoints, "rows");
        for (String c : channels) {
            assertTrue(d.channels.isPresent(c), c);
        }
    }

    @Test
    void solvorix2File() throws Exception {
        // p2 writes row i with time i and LDSA 20 + i % 10, so row 199 gives time 199 and LDSA 20
        // + 9 = 29.
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 200));
        // The file's columns are named diam and T, but the channels are found as diameter and
        // temperature; surface, mass and dewpoint have no column at all, so reading has to derive
        // them.
        assertFile(d, solvorixData.FILEVERSION_P2, "8300", "16.12.2026", "10:00:00", 200,
                "LDSA", "number", "diameter", "temperature", "RH", "flow", "surface", "mass", "dewpoint");
        // 340 and 3.1 come from the Firmware and Hardware lines that p2Header writes.
        assertEquals(340, d.SWversion);
        assertEquals(3.1, d.HWversion);
        assertEquals(199, d.time[199]);
        assertEquals(29, d.channels.get("LDSA").raw[199]);
    }

    @Test
    void derivedChannelsReadOnlyWhatTheRowAndTheFileHold() throws Exception {
        // row 30 ends after T, before RH: the row is kept and its dewpoint holds the row before
        solvorixData shortRow = TestData.read(TestData.write(dir, "a.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\tT\tRH\terror", 60, i -> i == 30 ? i + "\t20\t22" : i + "\t20\t22\t45\t0"));
        // Row 30 has only time, LDSA and T, yet no line is skipped and all 60 rows are kept.
        assertEquals(0, shortRow.skippedLines);
        assertEquals(60, shortRow.datapoints);
        // With RH missing, row 30's dewpoint is not computed but equals row 29's value.
        assertEquals(shortRow.channels.get("dewpoint").raw[29], shortRow.channels.get("dewpoint").raw[30]);

        // I1 without Q1: no quadrature phase angle, and every row is read
        solvorixData noQ = TestData.read(TestData.write(dir, "b.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\tI1\terror", 60, i -> i + "\t20\t" + (100 + i) + "\t0"));
        assertEquals(0, noQ.skippedLines);
        // Row 59 holds I1 = 100 + 59 = 159, so the last row was neither dropped nor shifted.
        assertEquals(159, noQ.channels.get("I1").raw[59]);
        assertFalse(noQ.channels.isPresent("quadrature_phaseangle1"));
    }

    @Test
    void pcb24FileTakesTheGainOfItsSelftest() throws Exception {
        solvorixData d = TestData.read(TestData.sample("pcb24.txt"));
        // This sample is reported under the FILEVERSION_PCB23 constant.
        assertFile(d, solvorixData.FILEVERSION_PCB23, "1234", "16.12.2026", "10:00:00", 300, "LDSA", "gain");
        float[] gain = d.channels.get("gain").raw;
        assertEquals(1.2, gain[0], 1e-6);       // startup gain
        // The halfway value is the mean of the start gain and the selftest gain: (1.2 + 2.5) / 2 =
        // 1.85.
        assertEquals(1.85, gain[50], 1e-6);     // halfway to the selftest
        assertEquals(2.5, gain[200], 1e-6);     // median of LDSA after the selftest / 100
        assertEquals(8, d.channels.get("LDSAcorr").raw[200], 1e-6);
        // a selftest still running in the last rows of the file
        File end = new File(dir, "pcb24.txt");
        // In multiline mode the pattern matches lines starting 290 to 299 whose fields are the
        // time, 20 and a final 0, and replaces that 0 with 128.
        Files.writeString(end.toPath(), Files.readString(TestData.sample("pcb24.txt").toPath())
                .replaceAll("(?m)^(29\\d\t20\t)0$", "$1128"));
        solvorixData atEnd = TestData.read(end);
        // Even with the selftest unfinished at the end of the file, all 300 rows are read and
        // averaged.
        assertEquals(300, atEnd.averagedPoints()); // read and averaged
        // the five rows after the selftest count as selftest too
        assertTrue((d.status[114] & d.STATUS_SELFTEST) != 0);
        assertEquals(0, d.status[115]);
        // plots leave the selftest rows out unless all are shown
        int[] points = new int[2];
        // Passing false drops the 15 selftest rows 100 to 114, leaving 300 - 15 = 285 points;
        // passing true counts all 300.
        PlotData.collect(d, solvorixView.LDSA, false, false, (s, t, v) -> points[0]++);
        PlotData.collect(d, solvorixView.LDSA, true, false, (s, t, v) -> points[1]++);
        assertArrayEquals(new int[]{285, 300}, points);
        // averaged over 5 s, the points of rows 100-114 are left out by the status of their own rows
        d.averageOver = 5;
        d.recalculate();
        int[] averaged = new int[1];
        PlotData.collect(d, solvorixView.LDSA, false, false, (s, t, v) -> averaged[0]++);
        assertEquals(57, averaged[0]);
    }

    @Test
    void olsFile() {
        solvorixData d = TestData.read(TestData.sample("ols.txt"));
        assertFile(d, solvorixData.FILEVERSION_OLS, "77", "16.12.2026", "10:00:00", 120,
                "LDSA", "EM", "EMzero", "flow", "temperature");
        assertEquals(12, d.SWversion);
        // Time runs from 0 for the first row to 119 for the last, and maxTimeInSeconds equals the
        // last time.
        assertEquals(0, d.time[0]);
        assertEquals(119, d.time[119]);
        assertEquals(119, d.maxTimeInSeconds);
        assertEquals(1650, d.channels.get("EM").raw[5]);
    }

    @Test
    void miniDiscOutput() {
        solvorixData d = TestData.read(TestData.sample("minidisc.txt"));
        assertFile(d, solvorixData.FILEVERSION_MINIDISC, "555", "16.12.2026", "10:00:00", 60,
                "number", "diameter", "LDSA", "amplitude1", "amplitude2");
        // 36000 = 10 × 3600, the start time of day in seconds since midnight.
        assertEquals(36000, d.startTimeInSeconds);
        assertEquals(0.5, d.channels.get("amplitude2").raw[0], 1e-6);
    }

    @Test
    void downloadFileWithIsoTimes() {
        solvorixData d = TestData.read(TestData.sample("download.csv"));
        assertFile(d, solvorixData.FILEVERSION_DOWNLOAD, "8400", "16.12.2026", "10:00:00", 90,
                "LDSA", "number", "diameter");
        // ISO timestamps become seconds from the first row: row 89 sits 89 s after the start.
        assertEquals(89, d.time[89]);
        assertEquals(89, d.maxTimeInSeconds);
        assertEquals(6089, d.channels.get("number").raw[89]);
    }

    @Test
    void cpcFiles() {
        solvorixData dateTime = TestData.read(TestData.sample("cpc_export.csv"));
        // CPC files give the start time without zero padding, "10:0:0", so this assertion depends
        // on that exact text.
        assertFile(dateTime, solvorixData.FILEVERSION_CPC, "70123", "16.12.2026", "10:0:0", 30, "number");
        assertEquals(3029, dateTime.channels.get("number").raw[29]);
        assertEquals(29, dateTime.time[29]);
        assertEquals(29, dateTime.maxTimeInSeconds);

        solvorixData noExtension = TestData.read(TestData.sample("cpclog"));
        // The log without an extension reads as FILEVERSION_CPC_3750 and has an empty serial
        // number.
        assertFile(noExtension, solvorixData.FILEVERSION_CPC_3750, "", "16.12.2026", "10:0:0", 20, "number");
        assertEquals(4019, noExtension.channels.get("number").raw[19]);
        assertEquals(19, noExtension.maxTimeInSeconds);

        solvorixData cpc3750 = TestData.read(TestData.sample("SN3751_cpc3750.txt"));
        assertFile(cpc3750, solvorixData.FILEVERSION_CPC_3750, "3751", "16.12.2026", "10:0:0", 25, "number");
        assertEquals(2024, cpc3750.channels.get("number").raw[24]);
        assertEquals(24, cpc3750.time[24]);
        assertEquals(24, cpc3750.maxTimeInSeconds);
    }

    @Test
    void rowsThatFailToParseTakeNoRow() throws Exception {
        // A 30-row CPC export whose concentration in row 5 is "n/a".
        solvorixData cpc = TestData.read(TestData.write(dir, "cpc.csv", "Model:,3772\nSerial:,70123",
                "Date-Time,Elapsed,Concentration", 30,
                i -> String.format("16.12.2026 10:00:%02d,%d,%s", i, i, i == 5 ? "n/a" : 3000 + i)));
        // The bad row takes no index, so later rows move up by one: index 5 holds the row written
        // as i = 6 (3000 + 6 = 3006), and index 28 has time 29.
        assertEquals(29, cpc.datapoints);
        assertEquals(29, cpc.time[28]);
        assertEquals(3006, cpc.channels.get("number").raw[5]);
        assertEquals(1, cpc.skippedLines);

        File log = new File(dir, "cpclog");
        // Three lines with "-" as the middle value: two rows are kept, and the second has time 2,
        // so times follow the timestamps, not the row index.
        Files.writeString(log.toPath(), "16.12.2026 10:00:00;4000\n16.12.2026 10:00:01;-\n16.12.2026 10:00:02;4002\n");
        solvorixData noExtension = TestData.read(log);
        assertEquals(2, noExtension.datapoints);
        assertEquals(2, noExtension.time[1]);

        File aim = new File(dir, "smps.txt");
        // Replacing "9200" with "-" loses one of the six scans; the per-bin arrays hold only the
        // five kept scans, and the 600 s scan moves from index 5 to index 4.
        Files.writeString(aim.toPath(), Files.readString(TestData.sample("smps_aim.txt").toPath()).replace("9200", "-"));
        solvorixData smps = TestData.read(aim);
        assertEquals(5, smps.datapoints);
        assertEquals(5, smps.sizedistribution[0].length);
        assertEquals(600, smps.time[4]);
    }

    @Test
    void stationExportLeavesOutRowsNotMarkedValid() throws Exception {
        solvorixData d = TestData.read(TestData.sample("station.csv"));
        // The station name from the header is used as SerialNumber.
        assertFile(d, solvorixData.FILEVERSION_CPC_3750, "Bern-Bollwerk", "16.12.2026", "10:0:1", 27, "number");
        assertEquals(1001, d.channels.get("number").raw[0]);
        // Index 9 holds the row after the omitted one, so both its time and its value are one step
        // ahead.
        assertEquals(10, d.time[9]); // row 10 was left out
        assertEquals(11, d.channels.get("number").raw[9] - 1000);

        // the reason reaches the log line of the failed file
        List<String> log = new ArrayList<>();
        // Collects the message text of every record logged to "solvorix" or its child loggers.
        Logger.getLogger("solvorix").addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // A one-row station file whose channel line names PM10; the read fails, and the logged
        // message names the file and the reason.
        TestData.read(TestData.write(dir, "station2.csv", "Station:;Bern\nKanal:;PM10", "Datum;Wert", 1,
                i -> "16.12.2026 10:00:00;12;g\u00fcltig"));
        assertTrue(log.contains("could not read station2.csv: station export: channel PM10 is not supported"
                + " (only P_Anz, particle number)"), log.toString());
    }

    @Test
    void sizeDistributionExports() throws Exception {
        solvorixData smps = TestData.read(TestData.sample("smps_aim.txt"));
        // The date is kept in the short month/day/year form in which the file gives it.
        assertFile(smps, solvorixData.FILEVERSION_SMPS, "3082001", "12/16/26", "10:00:00", 6,
                "number", "diameter", "sigma", "LDSA", "surface", "mass");
        assertTrue(smps.has_realsizedistribution);
        assertEquals(5, smps.SMPSbins);
        assertEquals(9500, smps.channels.get("number").raw[5]);
        assertEquals(600, smps.time[5]);
        // sizedistribution is indexed by [bin][row]: here bin 2 of the first scan.
        assertEquals(4000, smps.sizedistribution[2][0]);

        // scans from 14:00, the last bin of the third scan empty: six rows, and the clock start is the first scan's
        File afternoon = new File(dir, "smps.txt");
        // The second replace empties the last field of the line just before the line that starts
        // with "3".
        Files.writeString(afternoon.toPath(), Files.readString(TestData.sample("smps_aim.txt").toPath())
                .replace("\t10:", "\t14:").replace("4000\t2000\t1000\n3\t", "4000\t2000\t\n3\t"));
        solvorixData pm = TestData.read(afternoon);
        assertEquals(6, pm.datapoints);
        assertEquals(0, pm.skippedLines);
        // The empty last bin is stored as 0 in this export, unlike the Solvorix file below, where
        // it is held from the row before.
        assertEquals(0, pm.sizedistribution[4][1]);
        // 14 × 3600 = 50400 s, the first scan's time of day after all times are moved to 14:00.
        assertEquals(14 * 3600, pm.startTimeInSeconds);
        // the same in a Solvorix file with size bins
        solvorixData bins = TestData.read(TestData.write(dir, "bins.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\tnumber\tdiam\tT\tRH\tflow\tn10\tn20\tn40\tn80", 10,
                i -> i + "\t20\t5000\t40\t22\t45\t0.5\t100\t200\t300\t" + (i == 5 ? "" : "400")));
        assertEquals(0, bins.skippedLines);
        assertEquals(400, bins.sizedistribution[3][5]); // held from the row before

        solvorixData nanoscan = TestData.read(TestData.sample("nanoscan.csv"));
        assertFile(nanoscan, solvorixData.FILEVERSION_NANOSCAN, "8525", "12/16/2026", "10:00:00", 5,
                "number", "diameter", "sigma", "LDSA");
        assertEquals(5, nanoscan.SMPSbins);
        assertEquals(240, nanoscan.time[4]);
        // NanoScan bins hold counts per bin: stored as dN/dlogD
        assertEquals(100 / nanoscan.SMPSdlog, nanoscan.sizedistribution[0][0], 1e-3);
    }

    @Test
    void psiInversionFilesInHoursAndDays() {
        solvorixData hours = TestData.read(TestData.sample("psi_smps_station_20261216.inv"));
        assertEquals(solvorixData.FILEVERSION_SMPS_PSI, hours.fileVersion);
        assertEquals("16.12.2026", hours.startDate);
        assertEquals(3, hours.datapoints); // the last row is dropped
        assertEquals(900, hours.time[1]);  // 0.25 h
        // a flat dN/dlogD of 1000 in three bins one decade apart: 1000 particles a bin
        assertEquals(3000, hours.channels.get("number").raw[0], 1e-2);

        // Kept rows at 0, 900 and 1800 s give a 1800 s end, the "30 min, 3 rows" in the load
        // report.
        assertEquals(1800, hours.maxTimeInSeconds);
        assertTrue(hours.loadReport().contains("16.12.2026 00:00:00 - 00:30:00\n30 min, 3 rows"), hours.loadReport());

        solvorixData days = TestData.read(TestData.sample("psi_smps_station_20261216.in2"));
        // The .in2 file counts in days: 1/96 × 86400 = 900 s.
        assertEquals(900, days.time[1], 1e-6); // 1/96 day
        assertEquals(days.datapoints, days.time.length); // the report's end is the last kept scan
    }

    @Test
    void psiFileStartsAtItsFirstScan() throws Exception {
        // The file holds no date, so the start date can only come from its name; the first scan at
        // 6.25 h gives the 06:15:00 start.
        solvorixData d = TestData.read(TestData.write(dir, "psi_smps_station_20261216.inv", "t\ta\tb\tc\t10\t100\t1000",
                "6.25\t0\t0\t0\t1000\t1000\t1000", 3, i -> "h\n" + (6.5 + i * 0.25) + "\t0\t0\t0\t1000\t1000\t1000"));
        assertEquals("16.12.2026", d.startDate);
        assertEquals("06:15:00", d.startTime);
        assertEquals(0, d.time[0]);
        // The next scan at 6.5 h lies 0.25 h after the first: 0.25 × 3600 = 900 s.
        assertEquals(900, d.time[1]);
    }

    @Test
    void diagnosticsAndCalibrationFilesAreNoTimeSeries() {
        solvorixData diagnostics = TestData.read(TestData.sample("diagnostics_8300.txt"));
        assertEquals(solvorixData.FILEVERSION_DIAGNOSTICS, diagnostics.fileVersion);
        // Diagnostics rows are read as channels but are not treated as a time series.
        assertFalse(diagnostics.isTimeSeries());
        assertEquals(1700, diagnostics.datapoints);
        assertEquals(1900, diagnostics.channels.get("ucor").raw[19]);
        assertTrue(diagnostics.channels.isPresent("depvoltage"));
        assertEquals(400, diagnostics.channels.get("depvoltage").raw[0]);

        solvorixData calibration = TestData.read(TestData.sample("P2_inversion_8300.txt"));
        // A calibration-only file fills SerialNumber and the proCal arrays without making a time
        // series.
        assertTrue(calibration.calibrationOnly);
        assertFalse(calibration.isTimeSeries());
        assertEquals("8300", calibration.SerialNumber);
        assertArrayEquals(new double[]{20, 50, 100}, calibration.proCalDiameter);
        assertArrayEquals(new double[]{1.5, 2.5, 3.5, 4.5, 5.5}, calibration.proCalValues[1]);
    }
}
