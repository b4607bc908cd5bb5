/*
 * Before each test a GPX track of ten points one minute apart, each 30 s past its minute with
 * elevation 400, is written and parsed, a 600-row measurement file starting at the same hour is
 * read, and GpsExport.match sets each point's measurement with no time shift. Each test then
 * writes a KMZ through one KMLgenerator and parses the single KML entry inside it.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** File > KMZ: a GPX track matched to a measurement file and written by each KML option. */
class KmzExportTest {

    @TempDir
    File dir;
    List<GPSrecord> track;
    solvorixData d;

    @BeforeEach
    void trackMatchedToAMeasurement() throws Exception {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg>");
        // Point i has latitude 47.i and lies 60·i + 30 s after the hour, so all ten fall within
        // the recording's 600 s.
        for (int i = 0; i < 10; i++) {
            gpx.append("<trkpt lat=\"47.").append(i).append("\" lon=\"8.5\"><ele>400</ele><time>2027-01-31T10:0")
                    .append(i).append(":30Z</time></trkpt>");
        }
        File f = new File(dir, "track.gpx");
        Files.writeString(f.toPath(), gpx.append("</trkseg></trk></gpx>").toString());
        GPXparser parser = new GPXparser(f);
        parser.parseDocument();
        track = parser.getGPSlist();
        d = TestData.read(TestData.p2(dir, "a.txt", "8300", "31.01.2027 10:00:00", 600));
        GpsExport.match(d, track, 0);
    }

    private Document write(KMLgenerator kml) throws Exception {
        // writeKmz adds the .kmz ending to the name it gets and returns the path; the archive must
        // hold exactly one entry, the same name with .kml.
        String path = GpsExport.writeKmz(track, new File(dir, "out"), kml);
        assertTrue(path.endsWith("out.kmz"));
        try (ZipFile zip = new ZipFile(path)) {
            List<? extends ZipEntry> entries = zip.stream().toList();
            assertEquals(1, entries.size());
            assertEquals("out.kml", entries.get(0).getName());
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(entries.get(0)));
        }
    }

    @Test
    void heightProfileStandsEachTrackpointAtItsMeasurement() throws Exception {
        Document kml = write(new KML_polyString());
        assertEquals("1", kml.getElementsByTagName("extrude").item(0).getTextContent());
        assertEquals("absolute", kml.getElementsByTagName("altitudeMode").item(0).getTextContent());
        // WriteBody writes one lon,lat,height triple per line, so trimming and splitting on white
        // space yields one triple per trackpoint.
        String[] points = kml.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
        assertEquals(track.size(), points.length);
        for (int i = 0; i < points.length; i++) {
            GPSrecord p = track.get(i);
            // the point at 10:0i:30 carries the LDSA of the sample after it, 20 + (i * 60 + 31) % 10
            assertEquals(21, p.measurement, 1e-6);
            String[] xyz = points[i].split(",");
            assertEquals(p.longitude, Double.parseDouble(xyz[0]));
            assertEquals(p.latitude, Double.parseDouble(xyz[1]));
            // The height is the elevation plus METRES_PER_UNIT times the measurement: 400 + 10 ·
            // 21 = 610.
            assertEquals(400 + 10 * 21, Double.parseDouble(xyz[2]), 1e-6);
        }
    }

    @Test
    void trackpointsOutsideTheShiftedRecordingCarryNoMeasurement() {
        // With the recording shifted 300 s later, points 0 to 4 lie before its start and keep 0;
        // point 5 lies 30 s into it and takes the sample after, 20 + 31 % 10 = 21.
        GpsExport.match(d, track, -300_000); // the recording starts 5 min later
        assertEquals(0, track.get(4).measurement);
        assertEquals(21, track.get(5).measurement, 1e-6);
    }

    @Test
    void animatedTrackAndGxTrackHoldEveryTrackpoint() throws Exception {
        Document animated = write(new KML_animatedLineString());
        // The animated track has one Placemark per step between neighbouring points, nine for ten
        // points.
        assertEquals(track.size() - 1, animated.getElementsByTagName("Placemark").getLength());
        Document gx = write(new KML_gxTrack());
        assertEquals(track.size(), gx.getElementsByTagName("when").getLength());
        assertEquals(track.size(), gx.getElementsByTagName("gx:coord").getLength());
        // Point 3 is written as longitude, latitude and 0.021 for its measurement of 21, and its
        // time is written back in the GPX form it was read in.
        assertEquals("8.5 47.3 0.021", gx.getElementsByTagName("gx:coord").item(3).getTextContent());
        assertEquals("2027-01-31T10:03:30Z", gx.getElementsByTagName("when").item(3).getTextContent());
    }
}
