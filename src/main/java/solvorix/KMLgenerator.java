/*
 * Contract for writers that turn GPS records into KML output.
 */
package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

public interface KMLgenerator {
    public void generateKML(List<GPSrecord> gpslist, BufferedWriter w) throws IOException; 
    
    
}
