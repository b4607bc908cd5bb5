/*
 * Streams a GPX file through a SAX parser and turns every closed trkpt element into a GPSrecord
 * appended to a list. parseDocument must run before getGPSlist, which returns null until then. The
 * callbacks cooperate through shared fields: startElement empties the text buffer and captures a
 * trackpoint's lat/lon, characters accumulates text, and endElement parses ele and time into those
 * fields and the shared Calendar. Closing trkpt emits a record from whatever values are current,
 * and closing gpx builds a summary message.
 */
package solvorix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GPXparser extends DefaultHandler {

    private String tempVal;
    private String timeString;
    private double latitude,longitude;
    private int year,month,day,hour,minute,second;
    /**
     * Shared across callbacks; it holds the time of the trackpoint currently being read.
     */
    Calendar c = Calendar.getInstance();
    List<GPSrecord> gpslist = null;
    File gpsfile;
    private int timestamps_found=0;
    String message;
    /**
     * Not reset at trkpt start, so a trackpoint without an ele element carries over the previous
     * point's elevation (0.0 before any is read).
     */
    private double elevation=0.0;
    private boolean elevalid=false;

    public GPXparser(File f){
        super();
        gpsfile=f;
    }
    public List<GPSrecord> getGPSlist(){
        return gpslist;
    }

    public void parseDocument() {
        // Recreated on every call, so a repeated parse starts from an empty list.
        gpslist = new ArrayList<GPSrecord>(100);
        //get a factory
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // do not resolve external entities or DTDs from the GPS file
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            //get a new instance of parser
            SAXParser sp = spf.newSAXParser();
            //parse the file and also register this class for call backs
            sp.parse(gpsfile, this);

        } catch (SAXException se) {
            // Failures are logged, not rethrown; the list keeps any trackpoints added before the
            // error.
            Logger.getLogger(GPXparser.class.getName()).log(Level.SEVERE,"could not read the GPS file", se);
        } catch (ParserConfigurationException pce) {
            Logger.getLogger(GPXparser.class.getName()).log(Level.SEVERE,"could not read the GPS file", pce);
        } catch (IOException ie) {
            Logger.getLogger(GPXparser.class.getName()).log(Level.SEVERE,"could not read the GPS file", ie);
        }
    }

    //Event Handlers
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        //reset
        tempVal = "";
        if (qName.equalsIgnoreCase("trkpt")) {
            // A trkpt lacking lat or lon makes getValue return null and parseDouble throw, which
            // aborts the parse.
            latitude = Double.parseDouble(attributes.getValue("lat"));
            longitude=Double.parseDouble(attributes.getValue("lon"));
            // Resets to epoch 0, so a trackpoint with no time element gets time 0, and zeroes the
            // millisecond field that the later c.set call leaves untouched.
            c.setTimeInMillis(0);
        }
    }
    public void characters(char[] ch, int start, int length) throws SAXException {
        // An element's text may arrive in several pieces; startElement empties it.
        tempVal += new String(ch, start, length);
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if(qName.equalsIgnoreCase("ele")){
            elevation=Double.parseDouble(tempVal);
        }
        if (qName.equalsIgnoreCase("time")) {
            timeString=tempVal;
            // Fixed offsets assume "YYYY-MM-DDThh:mm:ss"; for "2021-03-05T14:07:09Z" this yields
            // 2021, 3, 5, 14, 7, 9, while fractional seconds and any zone suffix beyond index 19
            // are ignored and the fields are read in the JVM default time zone.
            year    = Integer.parseInt(timeString.substring(0,4));
            month   = Integer.parseInt(timeString.substring(5,7));
            day     = Integer.parseInt(timeString.substring(8,10));
            hour    = Integer.parseInt(timeString.substring(11,13));
            minute  = Integer.parseInt(timeString.substring(14,16));
            second  = Integer.parseInt(timeString.substring(17,19));
            // Calendar's MONTH field is 0-based.
            c.set(year, month - 1, day, hour,minute,second);
            // Counts every time element, including one outside a trkpt such as metadata time, so
            // the count can exceed the trackpoint count.
            timestamps_found++;
        } else if (qName.equalsIgnoreCase("trkpt")) {
            GPSrecord g=new GPSrecord(latitude,longitude,elevation,c.getTimeInMillis());
            gpslist.add(g);
        }else if(qName.equalsIgnoreCase("gpx")){
            // Only set when the closing gpx element is reached.
            message="gpx file parsed"+System.lineSeparator()+gpslist.size()+" GPS trackpoints found";
            if(timestamps_found!=gpslist.size()){
                message+=System.lineSeparator()+"Warning: only "+timestamps_found+" time stamps found for "+gpslist.size()+" trackpoints!";
            }
        }
    }
}
