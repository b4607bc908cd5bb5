/*
 * Mutable value holder for one GPS trackpoint: latitude, longitude, elevation and a timestamp in
 * epoch milliseconds, plus a measurement value that GpsExport.match fills in after parsing.
 */
package solvorix;

import java.util.Calendar;

public class GPSrecord {
    public double latitude=0.0;
    public double longitude=0.0;
    public double elevation=0.0;
    public long time_ms=0;
    /**
     * Neither constructor nor set touches this field, so it keeps Java's default 0.0 until a
     * caller assigns it.
     */
    public double measurement;
    public GPSrecord(double lat,double lon, double ele, long date_in_milis){
        latitude=lat;
        longitude=lon;
        elevation=ele;
        time_ms=date_in_milis;
    }
    public GPSrecord(){
        latitude=0.0;
        longitude=0.0;
        time_ms=0;
        elevation=0.0;
    }
    public void set(double lat, double lon, double ele, long date_in_milis){
        latitude=lat;
        longitude=lon;
        elevation=ele;
        time_ms=date_in_milis;
    }
    public void print() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time_ms);
    }
}
