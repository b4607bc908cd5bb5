package solvorix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GPS-track export helpers: align a Solvorix recording onto the GPS track by
 * overlapping timestamps (with a lag), then write a KMZ.
 */
final class GpsExport {

    private GpsExport() {}

    /**
     * Start and end of the recording in milliseconds; the end is the last averaged
     * measurement after the start.
     *
     * @return {@code [startMs, endMs]}
     */
    static long[] dataStartEnd(solvorixData d) {
        Calendar c = d.convertStartDateToCalendar();
        long start = c.getTimeInMillis();
        // timeAverage holds seconds after the start and must be non-empty. A last value of 3600.0
        // gives end = start + 3 600 000 ms.
        long end = start + (long) (1000.0 * d.timeAverage[d.timeAverage.length - 1]);
        return new long[]{start, end};
    }

    /**
     * Attach a concentration to each GPS trackpoint by overlapping timestamps,
     * shifting the recording by {@code lagMs}.
     */
    static void match(solvorixData d, List<GPSrecord> gps, long lagMs) {
        long[] startEnd = dataStartEnd(d);
        // A positive lag moves the recording window earlier. With lagMs 2000, a trackpoint matches
        // the sample that is 2 s later in recording time.
        long start = startEnd[0] - lagMs;
        long end = startEnd[1] - lagMs;
        d.initGPS();
        for (GPSrecord p : gps) p.measurement = 0;
        int j = 0;
        for (GPSrecord p : gps) {
            // Trackpoints outside the shifted window keep the 0 set above.
            if (p.time_ms < start || p.time_ms > end) continue;
            // j only moves forward, so gps must be time-ordered. It stops at the first sample
            // strictly after the point. With timeAverage {0,1,2}, a point at start+1500 ms gets
            // index 2.
            while (j < d.timeAverage.length && 1000.0 * d.timeAverage[j] + start <= p.time_ms) {
                j++;
            }
            // Every sample lies at or before this point, so later points cannot match either.
            if (j == d.timeAverage.length) break;
            d.latitude[j] = p.latitude;
            d.longitude[j] = p.longitude;
            // Negative averages are stored as 0.
            p.measurement = Math.max(0f, d.channels.get("LDSA").avg[j]);
        }
    }

    /**
     * Write the GPS track as a KMZ (a zipped KML with the same base name).
     *
     * @return the path actually written (with the .kmz extension)
     */
    static String writeKmz(List<GPSrecord> gps, File out, KMLgenerator kml) throws IOException {
        String path = out.getAbsolutePath().endsWith(".kmz")
                ? out.getAbsolutePath() : out.getAbsolutePath() + ".kmz";
        // For example, "track.kmz" holds the entry "track.kml".
        String entry = new File(path).getName().replaceAll("\\.kmz$", ".kml");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path));
        zip.putNextEntry(new ZipEntry(entry));
        kml.generateKML(gps, new BufferedWriter(
                new OutputStreamWriter(zip, StandardCharsets.UTF_8)));
        return path;
    }
}
