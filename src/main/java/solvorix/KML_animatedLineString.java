/*
 * Writes a GPS trace as KML in which each pair of consecutive records becomes one colored line
 * segment carrying a begin time, so viewers that honor time spans can replay the trace.
 * generateKML runs header, body and footer in that order and then closes the writer. The header
 * centers the view on the first record, so the list must hold at least one record.
 */
package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class KML_animatedLineString implements KMLgenerator {
 
    static void WriteHeader(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        w.write("<kml xmlns=\"http://earth.google.com/kml/2.0\"> <Folder> <name>Solvorix GPS trace</name> <open>0</open> <LookAt>");
        // LookAt centers the opening view on the first record's position.
        w.write("<longitude>"+gpslist.get(0).longitude + "</longitude>  <latitude>" + gpslist.get(0).latitude+"</latitude>  <range>1023.916841486158</range> <tilt>30</tilt>");
        w.write("<heading>0.002571939014361242</heading> </LookAt>");
        w.newLine();
        w.newLine();
    }
    void WriteBody(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
    String output;
    Calendar c = Calendar.getInstance();
        // n records give n - 1 segments; a single record gives none.
        for (int i=0; i<gpslist.size()-1; i++) {
            w.write("<Placemark><LineString><coordinates>");
            output =gpslist.get(i).longitude+","+gpslist.get(i).latitude+" "+gpslist.get(i+1).longitude+","+gpslist.get(i+1).latitude;
            w.write(output);
            w.write("</coordinates></LineString>");
            w.write("<Style><LineStyle><color>");
            // The segment takes the color of its start record's measurement.
            output=numberToColor(gpslist.get(i).measurement);
            w.write(output);
            w.write("</color><width>10</width>");
            w.write("</LineStyle></Style>");
            // Only a begin time is written, taken from the segment's start record.
            w.write("<TimeSpan><begin>");
            c.setTimeInMillis(gpslist.get(i).time_ms);
            w.write(calendarToString(c));
            w.write("</begin></TimeSpan>");
            w.write("</Placemark>");
            w.newLine();
       }         
    }
    static void WriteFooter(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        w.newLine();
        w.write(" </Folder> </kml>");
        w.flush();
    }
    
        String calendarToString(Calendar c) {
// Calendar months start at 0, hence the +1; one-digit fields get a leading zero, e.g. 7 becomes
// "07".
String output= Integer.toString(c.get(Calendar.YEAR))+"-", field=Integer.toString(c.get(Calendar.MONTH) + 1);
if (field.length()==1) field="0"+field;
output +=field+"-";
field=Integer.toString(c.get(Calendar.DAY_OF_MONTH));
if (field.length()==1) field="0"+field;
output +=field+"T";
field=Integer.toString(c.get(Calendar.HOUR_OF_DAY));
if (field.length()==1) field="0"+field;
output +=field+":";
field=Integer.toString(c.get(Calendar.MINUTE));
if (field.length()==1) field="0"+field;
output +=field+":";
field=Integer.toString(c.get(Calendar.SECOND));
if (field.length()==1) field="0"+field;
output += field+"Z";        
return output;}

    String numberToColor(double d) {
    //input d in the range 1 to 100
        d = Math.log10(d)/2.0;
        //now d is 0 to 1
        d*=1020;
        d=Math.max(d,0);
        d=Math.min(d,1020);
        int x = (int) d;
        // x in the range (0,1020)
        int blue, green, red;
        // Blue, green and red each ramp over a band of 255 steps shifted by 255 along x; S256ToHex
        // clamps values outside 0..255.
        blue=Math.min(x, 765-x);
        x-=255;
        green=Math.min(x, 765-x);
        x-=255;
        red=(x);
        
        String b=S256ToHex(blue);
        String g=S256ToHex(green);
        String r=S256ToHex(red);            
        
        // KML colors are alpha, blue, green, red, so "FF" makes the color opaque.
        return "FF"+b+g+r;
    }
    
    String S256ToHex(int x) {
        x=Math.min(x, 255);
        x=Math.max(x,0);
        String s = Integer.toHexString(x);
        // Pads to two hex digits, e.g. 10 becomes "0a".
        if (s.length()==1) s="0"+s;
        return s;
    }

        @Override
    public void generateKML(List<GPSrecord> gpslist, BufferedWriter w) throws IOException {
        WriteHeader(w, gpslist);
        WriteBody(w, gpslist);
        WriteFooter(w, gpslist);
        // The writer is closed here, so callers cannot write after this call.
        w.flush();
        w.close();
    }        
}
