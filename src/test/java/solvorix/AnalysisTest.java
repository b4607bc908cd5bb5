/*
 * Checks the analysis jobs on loaded data: joining files of one device, finding a clock offset,
 * interval statistics, pairing two files for an XY fit, daily profiles and reading GPX tracks.
 * Each test writes small synthetic files into a temporary folder through TestData, reads them back
 * as solvorixData and calls the job directly, so no window is involved. Times are given in seconds
 * from a file's start, and millis turns them into the epoch milliseconds the jobs take as range
 * bounds.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Data menu and toolbar jobs on loaded files: join, clock, intervals, XY, daily profile; GPX tracks. */
class AnalysisTest {

    /**
     * JUnit gives each test a fresh folder, so tests can reuse file names without clashing.
     */
    @TempDir
    File dir;

    /**
     * Row i lies i seconds after the start and holds v(i), so one value function indexed by row
     * lines up files whose clocks start at different times.
     */
    private solvorixData ldsa(String name, String serial, String start, int rows, java.util.function.IntToDoubleFunction v)
            throws Exception {
        return TestData.read(TestData.write(dir, name, TestData.p2Header(serial, start), "time\tLDSA", rows,
                i -> i + "\t" + v.applyAsDouble(i)));
    }

    /**
     * For example, millis(d, 10) is the file's start plus 10000 ms.
     */
    private static long millis(solvorixData d, int seconds) {
        return d.convertStartDateToCalendar().getTimeInMillis() + 1000L * seconds;
    }

    /**
     * a covers seconds 0 to 299 and b starts 240 s later, so b's first 60 rows overlap a and are
     * dropped: 300 + 240 = 540 rows, with b's row 60 landing at a's index 300. The file of another
     * serial stays on its own.
     */
    @Test
    void joinAppendsLaterFilesOfOneDeviceAndDropsOverlappingRows() throws Exception {
        solvorixData a = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 300));
        solvorixData b = TestData.read(TestData.p2(dir, "b.txt", "8300", "16.12.2026 10:04:00", 300));
        solvorixData other = TestData.read(TestData.p2(dir, "c.txt", "9100", "16.12.2026 10:00:00", 300));
        StringBuilder report = new StringBuilder();
        // The input lists b first, so both the order of the result and the merge into a must come
        // from the start times, not from the list order.
        List<solvorixData> joined = FileJoin.join(List.of(b, other, a), report);
        assertEquals(List.of(other, a), joined); // in start order, a before b
        assertEquals(540, a.datapoints); // b's first minute lies in a
        assertEquals(300, a.time[300]);
        assertEquals(539, a.time[539]);
        assertEquals(5060, a.channels.get("number").raw[300]); // b's row 60
        assertEquals("a.txt + 1 more", a.FileName);
        assertEquals(new File(dir, "a.txt").getPath() + " ... b.txt (2 files joined)", a.FullFilename);
        assertTrue(report.toString().startsWith("joined 2 files of SN 8300 (a.txt ... b.txt): 540 rows"));
        // The averages are rebuilt over the joined rows, one per row at the interval files are
        // read with.
        assertEquals(540, a.averagedPoints());
    }

    @Test
    void clockOffsetIsFoundByCrosscorrelation() throws Exception {
        // Both files carry the same signal row by row, but the second labels row i 120 s later;
        // the offset found is the shift of -120 s that lines them up, and the correlation with it
        // must beat the one without it. A file starting the next day shares no time with the
        // reference, so no offset comes back.
        double[] signal = TestData.randomWalk(3720);
        solvorixData reference = ldsa("ref.txt", "1", "16.12.2026 10:00:00", 3600, i -> signal[i]);
        // this device's clock runs 120 s ahead
        solvorixData late = ldsa("late.txt", "2", "16.12.2026 10:02:00", 3600, i -> signal[i]);
        XYComparison.Offset offset = XYComparison.bestOffset(reference, late, solvorixView.LDSA, false);
        assertEquals(-120, offset.seconds);
        assertTrue(offset.r > 0.99 && offset.r > offset.rWithout);

        solvorixData apart = ldsa("apart.txt", "3", "17.12.2026 12:00:00", 3600, i -> signal[i]);
        assertEquals(null, XYComparison.bestOffset(reference, apart, solvorixView.LDSA, false));
    }

    @Test
    void statisticsOfAnInterval() throws Exception {
        // The generated LDSA holds 20 + row % 10, so seconds 10 to 19 hold 20 to 29: both bounds
        // count (n = 10), mean and median are 24.5, and p10 = 20.9 and p90 = 28.1 match
        // interpolating the sorted values at p·(n − 1), that is at 0.9 and 8.1. A range past the
        // 600 rows gives n = 0 and a NaN mean.
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 600));
        Intervals.Stats s = Intervals.stats(d, solvorixView.LDSA, false, millis(d, 10), millis(d, 19));
        assertEquals(10, s.n);
        assertEquals(24.5, s.mean, 1e-9);
        assertEquals(24.5, s.median, 1e-9);
        assertEquals(20.9, s.p10, 1e-9);
        assertEquals(28.1, s.p90, 1e-9);
        assertEquals(20, s.min);
        assertEquals(29, s.max);
        Intervals.Stats none = Intervals.stats(d, solvorixView.LDSA, false, millis(d, 700), millis(d, 800));
        assertEquals(0, none.n);
        assertTrue(Double.isNaN(none.mean));
    }

    @Test
    void xyComparisonPairsTimeBinsAndFitsALine() throws Exception {
        // x steps up by one every 10 rows; y starts 60 s later and its row i holds 2·x(i + 60) +
        // 1, so at equal times y = 2x + 1 exactly. They share seconds 60 to 599 of x, 540 s or 54
        // bins of 10 s, the first bin starting at x's second 60; the range 100 to 159 keeps 6
        // bins.
        solvorixData x = ldsa("x.txt", "1", "16.12.2026 10:00:00", 600, i -> 20 + i / 10);
        solvorixData y = ldsa("y.txt", "2", "16.12.2026 10:01:00", 600, i -> 2 * (20 + (i + 60) / 10) + 1);
        XYComparison.Pairs p = XYComparison.pair(x, y, solvorixView.LDSA, 10, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, false);
        assertEquals(54, p.n); // the minute both files cover, in 10 s bins
        assertEquals(2, p.fit.slope, 1e-9);
        assertEquals(1, p.fit.intercept, 1e-9);
        assertEquals(1, p.fit.r2, 1e-9);
        assertEquals(millis(x, 60), p.time[0]);
        assertEquals("y = 2 x + 1   R\u00b2 = 1.000   (n = 54)", XYComparison.formula(p.fit));
        // only the range shown is paired
        assertEquals(6, XYComparison.pair(x, y, solvorixView.LDSA, 10, millis(x, 100), millis(x, 159), false).n);
    }

    @Test
    void leastSquaresNeedTwoPointsAndAVaryingX() {
        // With one point, or with x constant, the slope is NaN; the count is still kept and the
        // formula text says there is no fit. A constant y gives slope 0 with r² taken as 1.
        XYComparison.Fit one = XYComparison.ols(new double[]{1}, new double[]{2}, 1);
        assertTrue(Double.isNaN(one.slope));
        XYComparison.Fit flatX = XYComparison.ols(new double[]{3, 3, 3}, new double[]{1, 2, 3}, 3);
        assertTrue(Double.isNaN(flatX.slope));
        assertEquals(3, flatX.n);
        assertEquals("no fit (n = 3)", XYComparison.formula(flatX));
        XYComparison.Fit flatY = XYComparison.ols(new double[]{1, 2, 3}, new double[]{5, 5, 5}, 3);
        assertEquals(0, flatY.slope);
        assertEquals(1, flatY.r2);
    }

    @Test
    void dailyProfileFoldsWorkdaysAndWeekendSeparately() throws Exception {
        // Friday 23:00 to Saturday 01:00
        solvorixData d = ldsa("d.txt", "8300", "18.12.2026 23:00:00", 7200, i -> i < 3600 ? 10 + i % 2 : 20);
        // The first hour alternates 10 and 11 and falls in hour 23 of a workday; the second hour,
        // all 20, falls in hour 0 of the weekend. So the workday curve has mean 10.5, quartiles 10
        // and 11 and 3600 values at hour 23, NaN at hours without data, and the weekend curve
        // holds 20 at hour 0. A range inside the first hour leaves only workday data: one curve,
        // its label without the day type.
        List<DailyProfile.Curve> curves = DailyProfile.curves(d, "SN 8300", solvorixView.LDSA, false,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        assertEquals(2, curves.size());
        DailyProfile.Curve friday = curves.get(0);
        assertEquals("SN 8300 Mon-Fri (1 day)", friday.label);
        assertEquals(10.5, friday.mean[23], 1e-9);
        assertEquals(10, friday.p25[23], 1e-9);
        assertEquals(11, friday.p75[23], 1e-9);
        assertEquals(3600, friday.count[23]);
        assertTrue(Double.isNaN(friday.mean[0]));
        DailyProfile.Curve saturday = curves.get(1);
        assertTrue(saturday.weekend);
        assertEquals(20, saturday.mean[0], 1e-9);
        // a time range within Friday keeps one curve, without the day suffix
        List<DailyProfile.Curve> fridayOnly = DailyProfile.curves(d, "SN 8300", solvorixView.LDSA, false,
                millis(d, 0), millis(d, 3599));
        assertEquals("SN 8300 (1 day)", fridayOnly.get(0).label);
    }

    @Test
    void gpxTrackpointsWithPositionElevationAndTime() throws Exception {
        // Only the first point has an elevation and only the first two have a time, so the second
        // repeats the first point's elevation, the third keeps time 0 and the parser's message
        // warns of the missing times.
        File f = new File(dir, "t.gpx");
        Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><gpx><trk><trkseg>"
                // the parser hands the text around a character reference over in pieces
                + "<trkpt lat=\"47.1\" lon=\"8.2\"><ele>410&#46;5</ele><time>2026-12-16T10:00:30Z</time></trkpt>"
                + "<trkpt lat=\"47.2\" lon=\"8.3\"><time>2026-12-16T10:00:40Z</time></trkpt>"
                + "<trkpt lat=\"47.3\" lon=\"8.4\"></trkpt>"
                + "</trkseg></trk></gpx>");
        GPXparser gpx = new GPXparser(f);
        gpx.parseDocument();
        List<GPSrecord> points = gpx.getGPSlist();
        assertEquals(3, points.size());
        assertEquals(47.1, points.get(0).latitude);
        assertEquals(8.2, points.get(0).longitude);
        assertEquals(410.5, points.get(1).elevation); // kept from the point before
        // The expected value is 10:00:40 of that day in the default time zone, built with a
        // cleared Calendar.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, 16, 10, 0, 40);
        assertEquals(c.getTimeInMillis(), points.get(1).time_ms);
        assertEquals(0, points.get(2).time_ms);
        assertTrue(gpx.message.endsWith("Warning: only 2 time stamps found for 3 trackpoints!"), gpx.message);
    }
}
