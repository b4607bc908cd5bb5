package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

/**
 * The height profile: one extruded LineString at absolute altitude, so that the measurement
 * stands as a wall along the track.
 */
public class KML_polyString implements KMLgenerator {

    /**
     * Metres of height per unit of the measurement (LDSA in um^2/cm^3): 10 um^2/cm^3 stand 100 m
     * above the trackpoint's elevation.
     */
    static final double METRES_PER_UNIT = 10.0;

    static void WriteHeader(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Solvorix height profile</name>");
        w.write("<Style id=\"profile\"><LineStyle><color>ff0000ff</color><width>2</width></LineStyle>");
        w.write("<PolyStyle><color>7f00ffff</color></PolyStyle></Style>");
        w.write("<Placemark><name>LDSA</name><styleUrl>#profile</styleUrl>");
        w.write("<LineString><extrude>1</extrude><altitudeMode>absolute</altitudeMode><coordinates>");
        w.newLine();
    }

    void WriteBody(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        for (GPSrecord p : gpslist) {
            w.write(p.longitude + "," + p.latitude + "," + height(p));
            w.newLine();
        }
    }

    static void WriteFooter(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        w.write("</coordinates></LineString></Placemark></Document></kml>");
    }

    /** The altitude of a point: its elevation plus the scaled measurement. */
    static double height(GPSrecord p) {
        return p.elevation + METRES_PER_UNIT * p.measurement;
    }

    /**
     * Closes the writer after the footer.
     */
    @Override
    public void generateKML(List<GPSrecord> gpslist, BufferedWriter w) throws IOException {
        WriteHeader(w, gpslist);
        WriteBody(w, gpslist);
        WriteFooter(w, gpslist);
        w.flush();
        w.close();
    }
}
