/*
 * Writes a GPS trace as a single KML gx:Track: every timestamp first, then every coordinate, which
 * the track pairs by position. generateKML writes header, body and footer in that order, then
 * closes the writer.
 */
package solvorix;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class KML_gxTrack implements KMLgenerator {

    static void WriteHeader(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        w.write("<Folder> <Placemark>   <gx:Track>");
    }
    void WriteBody(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        String output;
        Calendar c = Calendar.getInstance();
        // One when element per record, in list order, so it lines up with the coordinate loop
        // below.
        for (int i=0; i<gpslist.size(); i++) {
            c.setTimeInMillis(gpslist.get(i).time_ms);
            output="<when>"+calendarToString(c) +"</when>";
            w.write(output);
            w.newLine();
        }
        for (int i=0; i<gpslist.size(); i++) {
            // Longitude, latitude and a third value equal to the measurement divided by 1000,
            // separated by spaces.
            output="<gx:coord>"+gpslist.get(i).longitude+" "+gpslist.get(i).latitude 
                    +" "+(gpslist.get(i).measurement/1000.0)+"</gx:coord>";
            w.write(output);
            w.newLine();
        }
    }
    static void WriteFooter(BufferedWriter w, List<GPSrecord> gpslist) throws IOException {
        w.write("</gx:Track>  </Placemark></Folder> </kml>");
    }
    
    /**
     * Month +1 because Calendar months start at 0; fields are padded to two digits.
     */
    String calendarToString(Calendar c) {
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
        // Example: d = 10^4.5 gives (4.5 - 3.5) / 2 = 0.5, scaled 637, i.e. blue 128, green 255,
        // red 127, returned as "FF80ff7f".
        d = (Math.log10(d)-3.5)/2.0;
        //now d is 0 to 1
        d*=1275;
        d=Math.max(d,0);
        d=Math.min(d,1275);
        int x = (int) d;
        // x in the range (0,1275)
        int blue, green, red;
        blue=Math.min(x, 765-x);
        x-=255;
        green=Math.min(x, 765-x);
        x-=255;
        red=(x);
        
        String b=S256ToHex(blue);
        String g=S256ToHex(green);
        String r=S256ToHex(red);            
        
        return "FF"+b+g+r;
    }
    
    String S256ToHex(int x) {
        x=Math.min(x, 255);
        x=Math.max(x,0);
        String s = Integer.toHexString(x);
        if (s.length()==1) s="0"+s;
        return s;
    }
    
      @Override
      public void generateKML(List<GPSrecord> gpslist, BufferedWriter w) throws IOException {
        WriteHeader(w, gpslist);
        WriteBody(w, gpslist);  
        WriteFooter(w, gpslist);
        w.flush();
        // Closes the caller's writer; nothing can be written after this.
        w.close();

    }
    
}
