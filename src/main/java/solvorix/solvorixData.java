/*
 * Loads particle-measurement files of many instrument formats into per-row arrays (time, status,
 * size-distribution bins) and a shared ChannelSet, then derives averaged series, a rolling
 * low-percentile LDSA series and plain-text warnings. ReadDataFile, or run() on a worker thread,
 * calls readFile. readFile picks a dedicated reader by file name or first line. Otherwise it reads
 * the header, counts the body lines and allocates every array at that size, then reopens the file
 * to re-read the header, parse the body and trim to the rows actually read. All row arrays must
 * share the length datapoints, and trimToRows and append resize them together. Every reader
 * reports through callback, so it must be set before reading, and recalculate must run after rows
 * or averageOver change, before averaged values are used.
 */
package solvorix;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Implements Runnable so that run() can load the file held in the public field f on another
 * thread; f and callback must both be set before the thread starts, because the readers call
 * callback.notify without a null check.
 */
public class solvorixData implements Runnable{

    public static final double VERSION = 1.43;
    private final Logger logger = Logger.getLogger(solvorixData.class.getName());

    /**
     * Kept the same length as status, each raw channel array and each row of sizedistribution; the
     * CPC, station, PSI SMPS, size-distribution, download and OLS paths shift it so the first row
     * is 0.
     */
    double[] time; //seconds from start
    double[] timeAverage; //seconds from start
    /**
     * Bit flags per row; when the file has a status column, readFile presets every entry to -1,
     * meaning no status read, and ReadFileBody later fills those entries forward.
     */
    int[] status;
    int[] statusAv;
    /**
     * Number of rows; during a generic read it first holds the counted body lines (plus 10 for
     * download files) and is only lowered afterwards by trimToRows.
     */
    int datapoints;

    float storedgain = 100;
    float[] SMPSdiameters;
    float[][] sizedistribution; //one float array per size bin, holding its time series
    /**
     * Indexed [bin][averaged point]; rebuilt by doAveraging with the same bin count as
     * sizedistribution.
     */
    float[][] sizedistributionAv;
    /**
     * Mean of each bin over all raw rows, computed in doAveraging only when
     * has_realsizedistribution is set.
     */
    float[] sizedistributionTotalAv;
    
    double[] latitude;
    double[] longitude;

    /**
     * Each named channel carries its column index in the data line, its raw array and its averaged
     * array; header detection sets the column, body parsing fills raw, and doAveraging fills the
     * averaged arrays.
     */
    final ChannelSet channels = ChannelSet.standard();
    /**
     * Count of size bins found in the header; the header readers reset it to 0 before counting.
     */
    int SMPSbins = 0;
    /**
     * Index, within a split data line, of the first bin column; the bins are read from
     * firstSMPSbin to firstSMPSbin + SMPSbins - 1, so they must be adjacent columns.
     */
    int firstSMPSbin = 0;
    /**
     * Average log10 width of a bin, (log10 of the largest diameter minus log10 of the smallest)
     * divided by (bins - 1); for diameters 10, 100 and 1000 this is (3 - 1) / 2 = 1.
     */
    float SMPSdlog;
    /**
     * Largest bin value seen while reading; it starts at 1 and only grows, while SMPSmaxAv is
     * reset to 0 by every doAveraging run.
     */
    double SMPSmax = 1;
    double SMPSmaxAv = 1;
    
    double SWversion;
    double HWversion;
    double startupgain;
    String FullFilename;
    String FileName;
    String FileDirectory;
    /**
     * Default used when the header carries no start; startCalendarOfFile parses both as
     * day.month.year and hour:minute:second, so a replacement value must keep those separators.
     */
    String startDate = "1.1.1905";
    String startTime = "12:00:00";
    /**
     * Seconds after midnight of the first row, for example 08:30:15 gives 30615; doAveraging uses
     * it to align bins to clock time.
     */
    int startTimeInSeconds = 0;
    int maxTimeInSeconds;
    /**
     * Equals startTimeInSeconds while useTimeSinceMidnight is on, otherwise 0; the readers and
     * setUseTimeSinceMidnight keep the two in step.
     */
    int timeoffset = 0;
    String SerialNumber = "";
    String calDate;
    double calConstant;
    int LDSAmin;
    int LDSAminCal;
    int minutesOfOperationCal;
    int minutesOfOperation;
    boolean withGPS = false ;
    boolean isTEM = false;
    /**
     * Subtracted from each download-file timestamp (in milliseconds) before it is stored as
     * seconds in time.
     */
    public long startepoch = 0;
    public int AIMversion = 9; //default is 9, parameter needed for newer AIM output >v10
    /**
     * Receives progress text, "success", and finally the failure text, which is null after a
     * successful read, so an implementation must accept null.
     */
    public TextCallBack callback = null;
    /**
     * Column indexes in a split data line: TIME for the time value, ERROR for the status field;
     * ReadFileHeader sets ERROR and has_error when it meets a status column name.
     */
    public int TIME = 0;
    public int ERROR = 9;
    public boolean has_error = false;
    public boolean has_realsizedistribution = false;
    public boolean has_diagnostics = false;
    public boolean calibrationOnly = false;
    /**
     * Count of body lines that could not be parsed and the first such line; loadReport prints both
     * and append adds up the counts of joined files.
     */
    int skippedLines = 0;
    String firstSkippedLine;
    public boolean has_calibration = false;
    /**
     * When true, doAveraging places bin borders on multiples of averageOver in clock time rather
     * than counting from the first row.
     */
    public boolean alignAverages = false;
    public boolean exportTimeStamp = false;
    public boolean exportAuxiliaryData = false;
    public boolean useTimeSinceMidnight = false;
    public boolean exportUnits = false;
    /**
     * Once set by parseSMPStime it stays set, so every later slash date of the same instance is
     * read with the day and month swapped.
     */
    public boolean flip_month_and_day = false;
    /**
     * The file loaded by run().
     */
    public File f;

    /**
     * Values of 1 or less give one averaged point per raw row, whatever the times are.
     */
    int averageOver = 1; //averaging interval in s
    private final double ZERO_OFFSET_LIMIT = 10; //tolerance added to the allowed EM zero offset
    private final double ZERO_OFFSET_OLS = 1650; //standard zero of OLS
    public final double EM_OVERRANGE = 4050; //threshold for overrange
    //usage since the last calibration above which service is recommended
    static final long SERVICE_MINUTES = 500000;
    static final long SERVICE_LDSAMIN = 10000000;

    //thresholds used for warnings
    public final double FLOW_NOMINAL = 0.5;
    public final double FLOW_NOMINAL_OLS = 0.65;
    public final double FLOW_TOLERANCE = 0.05; //tolerance of flow out of range (currently 10%)
    public final double FLOWCHECK_LDSA_MIN  = 10; //minimum LDSA for flow warning
    public final double TEMPERATURE_HIGH = 40; //for warning
    public final double DEPOSITIONVOLTAGE_LOW = 50; //for warning
    private final int ERROR_PULSE_LOW = 1; //status bit mask of pulse low errors
    private final int ERROR_PULSE_HIGH = 2; //status bit mask of pulse high errors
    /**
     * Chosen from fileVersion at the end of ReadFileHeader, together with STATUS_SELFTEST; the
     * size-distribution headers return early, so for them both keep their previous values.
     */
    StatusBits statusBits = StatusBits.OTHER;
    public int STATUS_SELFTEST = 128; //the position of the status bit indicating a selftest

    /**
     * Three calibration sets chosen by deposition voltage in fixMissingCompensation: cal1 below
     * 200 V, cal3 above 600 V, cal2 in between; ReadFileHeader fills them from the "Cal params 1"
     * to "Cal params 3" lines.
     */
    public P2_calibration cal1 = new P2_calibration();
    public P2_calibration cal2 = new P2_calibration();
    public P2_calibration cal3 = new P2_calibration();
    /**
     * Filled either from the header lines d0 to d7, which always gives eight rows, or from an
     * inversion file, which gives as many rows as the file has.
     */
    double[] proCalDiameter; //discrete calibration diameters of a P2 Pro
    double[][] proCalValues; //discrete calibration values, one row per diameter

    /**
     * File format codes; several checks compare fileVersion > FILEVERSION_TEM, so codes above 3
     * count as the newer devices with gain and selftest handling, and their numeric order must be
     * kept.
     */
    public static final int FILEVERSION_PCB21 = 1, FILEVERSION_PCB22 = 2, FILEVERSION_TEM = 3, FILEVERSION_PCB23 = 4,
            FILEVERSION_AP = 5, FILEVERSION_P2 = 6, FILEVERSION_MICRO = 7, FILEVERSION_DOWNLOAD = 9, FILEVERSION_OLS=11,
            FILEVERSION_P2LIGHT = 12, FILEVERSION_HEPAC = 13, FILEVERSION_DIAGNOSTICS = 14, FILEVERSION_NANOSCAN = 94,
            FILEVERSION_CPC_3750 = 95, FILEVERSION_MINIDISC = 96, FILEVERSION_SMPS_PSI = 97, FILEVERSION_CPC = 99,
            FILEVERSION_SMPS = 100;
    /**
     * Number of averaged points produced by the last doAveraging run.
     */
    private int avDataPoints;
    /**
     * For averaged point i, the index of its first raw row; doAveraging recomputes it on every
     * run.
     */
    int [] firstRowOfAveragedPoint = new int[0];
    public String errorMessage;
    public int fileVersion = FILEVERSION_PCB21;
    public double interval = 1;

    /**
     * Serial numbers for which readFile offers the pressure correction, checked only for
     * FILEVERSION_P2 files with firmware 275 to 313 and no real size distribution.
     */
    List <Integer> warnList = Arrays.asList(8040, 8042, 8047, 8049, 8051, 8084, 8120, 8124, 8125, 8138, 8140, 8142, 8147,
            8148, 8165, 8166, 8168, 8169, 8170, 8171, 8184, 8188, 8191, 8199, 8201, 8202, 8205, 8207, 8211, 8218, 8254, 8255, 8257,
            8259, 8278, 8279, 8280, 8281, 8283, 8288, 8290, 8299, 8302, 8310, 8313, 8314, 8315, 8319, 8320, 8321,
            8322, 8326, 8327, 8328, 8329, 8332, 8333, 8334, 8335, 8337, 8338, 8339, 8340, 8341, 8343, 8359, 8360,
            8361, 8362, 8363, 8364, 8365, 8366, 8367, 8368, 8369, 8370, 8371, 8372, 8373, 8375, 8376, 8377, 8378,
            8379, 8381, 8382, 8383, 8399, 8402, 8403, 8404, 8405, 8407, 8408, 8410, 8411, 8413, 8414, 8437, 8438,
            8439, 8441, 8443, 8445);
    
    /**
     * Both are set only when an FILEVERSION_OLS header has a start line.
     */
    private Calendar startcalendar;
    private long unixstarttime_seconds = 0;
    /**
     * Taken from a "Serial:," header line and used as the serial when the column line starts with
     * "Date-Time".
     */
    private String cpcSerial = "";

    /**
     * Static, so the format chosen in the last save dialog becomes the default for every later
     * export in the same run of the program.
     */
    static boolean exportExcel = false;
    double clockOffset = 0; //sum of all clock adjustments, i.e. change in actual minus recorded
    

    /**
     * Sizes both arrays to the current datapoints, so it must be called after the rows are known;
     * append later drops both tracks again.
     */
    public void initGPS() {
        latitude = new double[datapoints];
        longitude = new double[datapoints];
        withGPS = true;
    }
    
    /**
     * Reads a CPC text file in two passes: first it counts lines, then it parses date-time and
     * number per line. With model3750 the file is tab separated, the first line is skipped and the
     * number is in column 15; otherwise fields are separated by ';' and the number is in column 1.
     * A line that fails to parse does not advance n, so the next line reuses its slot.
     */
    public boolean readCPCFile(File f, boolean model3750) {
        boolean success = false;
        String text = null;
        errorMessage = "";
        fileVersion = FILEVERSION_CPC_3750;
        String[] datastring;
        int NUMBER = model3750 ? 15 : 1;
        // The serial is the digits after "sn" in the lower-cased file name, so
        // "cpc3750_SN1234.txt" gives 1234.
        Matcher sn = java.util.regex.Pattern.compile("sn(\\d+)").matcher(f.getName().toLowerCase());
        if (model3750 && sn.find()) SerialNumber = sn.group(1);
        try {
            BufferedReader b = new BufferedReader(new FileReader(f));
            // One line fewer for the 3750 format because its header line is not a data row.
            datapoints = CountLines(b) - (model3750 ? 1 : 0);
            b.close();
            float[] number = channels.get("number").allocate(datapoints);
            time = new double[datapoints];
            status = new int[datapoints];
            b = new BufferedReader(new FileReader(f));
            String line = b.readLine();
            if (model3750) line=b.readLine(); //the first line is skipped
            int n = 0;
            while (line != null) { 
                datastring = line.split(model3750 ? "\t" : ";");
                try {
                    number[n] = Float.parseFloat(datastring[NUMBER]);
                    // Passing n==0 makes convertCPCtime store startDate, startTime and
                    // startTimeInSeconds from the first parsed row only.
                    time[n] = convertCPCtime(datastring[0], n==0);
                    n++;
                } catch (NumberFormatException nfe) {
                }
                line = b.readLine(); 
            }
            b.close();
            // Runs backwards so that time[0] is subtracted from every later row before it becomes
            // 0 itself; going forwards would leave all rows after the first unchanged. Example:
            // 1000, 1001, 1002 become 0, 1, 2.
            for (int i = n - 1; i >= 0; i--) {
                time[i] = time[i] - time[0];
            }
            // Shrinks time, status and the channels when fewer rows parsed than lines were
            // counted.
            if (n < datapoints) trimToRows(n);
            maxTimeInSeconds = (int) time[datapoints - 1];
            // Taken from the first two rows only and raised to at least 1 s, so a 0.5 s spacing is
            // reported as 1.
            interval = time[1] - time[0]; //in s
            if (interval<1) interval=1;
            
            // Builds the averaged series; success is set only after it returns without throwing.
            recalculate();
            success = true;
            callback.notify("success");
        } catch (FileNotFoundException fnf) {
            text="file not found";
            logger.log(Level.SEVERE, null, fnf);
        } catch (IOException ex) {
            text="generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (NumberFormatException nf) {
            text="error while parsing file at line: ";
            logger.log(Level.SEVERE, null, nf);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        } finally {
            // Runs on both paths, so after success the callback receives null right after
            // "success".
            callback.notify(text);
        }
        return success;
    }

    /** True if the file is a CPC "station" export, whose first line starts with "Station:;". */
    static boolean isStationExport(File f) {
        try (BufferedReader b = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            String first = b.readLine();
            return first != null && first.startsWith("Station:;");
        } catch (IOException ex) {
            return false;
        }
    }

    /** Read a CPC "station" export (semicolon-separated; "Station:" and "Kanal:" lines,
     *  followed by rows "date time;value;validity;..."). Rows not marked "gültig" are
     *  left out; a notice is logged. */
    public boolean readStationExport(File f) {
        errorMessage = "";
        fileVersion = FILEVERSION_CPC_3750;
        List<String[]> rows = new ArrayList<>();
        String channel = "";
        int invalid = 0;
        try (BufferedReader b = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), java.nio.charset.StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = b.readLine()) != null) {
                String[] fields = line.split(";");
                // Lines with fewer than two fields carry neither a header value nor a data row and
                // are skipped.
                if (fields.length < 2) {
                    continue;
                } else if (fields[0].equals("Station:")) {
                    SerialNumber = fields[1].trim();
                } else if (fields[0].equals("Kanal:")) {
                    channel = fields[1].trim();
                } else if (fields[0].isEmpty() || !Character.isDigit(fields[0].charAt(0))) {
                    // other header lines carry no data row
                } else {
                    // A row with only two fields has no validity field and is kept; a third field
                    // other than the valid marker, compared without case, drops the row.
                    if (fields.length > 2 && !fields[2].trim().equalsIgnoreCase("g\u00fcltig")) {
                        invalid++; // flagged as not valid: do not report
                        continue;
                    }
                    rows.add(fields);
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            callback.notify(ex.toString());
            return false;
        }
        // The channel name must be P_Anz, compared without case; otherwise the method returns
        // false without touching the arrays.
        if (!channel.equalsIgnoreCase("P_Anz")) {
            // only particle number is supported
            errorMessage = "station export: channel " + channel + " is not supported (only P_Anz, particle number)";
            callback.notify(errorMessage);
            return false;
        }
        datapoints = rows.size();
        float[] number = channels.get("number").allocate(datapoints);
        time = new double[datapoints];
        status = new int[datapoints];
        try {
            for (int n = 0; n < datapoints; n++) {
                number[n] = Float.parseFloat(rows.get(n)[1].trim());
                // Only the first row sets the start date and time.
                time[n] = convertCPCtime(rows.get(n)[0].trim(), n == 0);
            }
        } catch (RuntimeException ex) { // NumberFormatException and date/time problems
            logger.log(Level.SEVERE, null, ex);
            callback.notify("error while parsing file: " + ex);
            return false;
        }
        // Backwards so that time[0] is subtracted from every row before it becomes 0.
        for (int i = datapoints - 1; i >= 0; i--) {
            time[i] = time[i] - time[0];
        }
        // Unlike readCPCFile, zero or one row is handled: maxTimeInSeconds becomes 0 and interval
        // 1.
        maxTimeInSeconds = datapoints > 0 ? (int) time[datapoints - 1] : 0;
        interval = datapoints > 1 ? Math.max(1, time[1] - time[0]) : 1;
        if (invalid > 0)
            logger.info(invalid + " rows not marked as valid (g\u00fcltig) left out");
        recalculate();
        callback.notify("success");
        // A file with no valid rows still notifies "success" and recalculates, but returns false.
        return datapoints > 0;
    }

    /**
     * Diagnostics and calibration-only files are not time series; whyNotJoinable refuses to join
     * them.
     */
    public boolean isTimeSeries() {
        return !this.has_diagnostics && !this.calibrationOnly;
    }

    /**
     * Read a Solvorix inversion calibration file: first line is the serial number,
     * second a header line, then one row per calibration diameter with the diameter
     * followed by channels 1-5.
     * The data is stored in proCalDiameter / proCalValues, the same fields used when a
     * P2 Pro's calibration table is read from a data file.
     */
    public boolean readInversionFile(File f) {
        errorMessage = "";
        calibrationOnly = true; //a calibration file carries no time series
        FileName = f.getName();
        FullFilename = f.getPath();
        FileDirectory = f.getParent();
        // the same object re-reads: clear data left from any previous file
        datapoints = 0;
        time = new double[0];
        timeAverage = new double[0];
        status = new int[0];
        statusAv = new int[0];
        List<double[]> rows = new ArrayList<>();
        try (BufferedReader b = new BufferedReader(new FileReader(f))) {
            String line = b.readLine();
            // An empty file gives an empty serial; the next readLine then returns null and the
            // loop does not run.
            SerialNumber = line == null ? "" : line.trim();
            b.readLine(); // header line
            while ((line = b.readLine()) != null) {
                // Fields are split on any whitespace; missing channels stay 0 and fields after the
                // sixth are ignored, so "50 1.2 3.4" gives the row 50, 1.2, 3.4, 0, 0, 0.
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 2) {
                    continue;
                }
                double[] row = new double[6]; // diameter + channels 1-5
                for (int k = 0; k < 6 && k < fields.length; k++) {
                    row[k] = Double.parseDouble(fields[k]);
                }
                rows.add(row);
            }
        } catch (IOException | NumberFormatException ex) {
            logger.log(Level.SEVERE, null, ex);
            callback.notify(ex.toString());
            return false;
        }
        proCalDiameter = new double[rows.size()];
        proCalValues = new double[rows.size()][5];
        for (int r = 0; r < rows.size(); r++) {
            proCalDiameter[r] = rows.get(r)[0];
            System.arraycopy(rows.get(r), 1, proCalValues[r], 0, 5);
        }
        callback.notify("success");
        // A file with no data rows notifies "success" but returns false.
        return !rows.isEmpty();
    }

    /**
     * Reads a fixed block of at most 1700 tab-separated rows: time, ucor, idiff, EM, EM2, flow,
     * two fields that are only checked, and an optional deposition voltage. Unlike the other
     * readers, a failed row still advances n and keeps zeros, rows after the 1700th are ignored,
     * and no recalculate or trim follows.
     */
    public boolean read_diagnostics_file(File f){
        boolean success = false;
        String text = null;
        String[] datastring;
        errorMessage="";
        fileVersion = FILEVERSION_DIAGNOSTICS;
        has_diagnostics = true;
        int n=0;
        SerialNumber = "unknown";

        try {
            datapoints=1700;  //fixed number of rows
            time=new double[datapoints];
            float[] ucor = channels.get("ucor").allocate(datapoints);
            float[] idiff = channels.get("idiff").allocate(datapoints);
            float[] EM = channels.get("EM").allocate(datapoints);
            float[] EM2 = channels.get("EM2").allocate(datapoints);
            // The zero-offset arrays are allocated but not filled by this reader.
            channels.get("EMzero").raw = new float[datapoints];
            channels.get("EM2zero").raw = new float[datapoints];
            float[] flow = channels.get("flow").allocate(datapoints);
            status=new int[datapoints];
            float[] depvoltage = new float[datapoints]; channels.get("depvoltage").raw = depvoltage;

            BufferedReader b = new BufferedReader(new FileReader(f));
            String line = b.readLine();
            has_diagnostics = true;
            while (line != null && n < datapoints) {
                datastring = line.split("\t");
                try{
                    time[n] = Float.parseFloat(datastring[0]);
                    ucor[n] = Float.parseFloat(datastring[1]);
                    idiff[n] = Float.parseFloat(datastring[2]);
                    EM[n] = Float.parseFloat(datastring[3]);
                    EM2[n] = Float.parseFloat(datastring[4]);
                    flow[n] = Float.parseFloat(datastring[5]);
                    // The seventh and eighth fields must be numbers: if not, the exception skips
                    // the deposition voltage of this row, while values already stored stay.
                    Float.valueOf(datastring[6]);
                    Float.valueOf(datastring[7]);                    
                    if (datastring.length > 8){
                        // markPresent is called only for rows that actually carry a ninth field.
                        depvoltage[n] = Float.parseFloat(datastring[8]); channels.get("depvoltage").markPresent();
                    }
                }   catch (NumberFormatException e){}
                line = b.readLine(); n++;
            }
            b.close();
            // Taken from the first two rows with no lower limit.
            interval = time[1]-time[0];
            success = true;
            callback.notify("success");
        } catch (FileNotFoundException fnf) {
            text="file not found";
            logger.log(Level.SEVERE, null, fnf);
        } catch (IOException ex) {
            text="generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (NumberFormatException nf) {
            text="error while parsing file at line: " ;
            logger.log(Level.SEVERE, null, nf);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        } finally {
            callback.notify(text);
        }
        return success;
    }


    /**
     * Reads an SMPS inversion file: its first line lists the bin diameters from field 4 on, and
     * data rows alternate with unit lines. Row time is hours (.inv) or days (.in2) since UTC
     * midnight of the date in the file name. For each row it stores the bins and integrates
     * number, surface, mass and LDSA over dN times the log width of each bin, then computes the
     * geometric mean diameter and geometric standard deviation.
     */
    public boolean read_PSI_SMPS_datafile(File f) {
        //TODO: transfer line splitting to ChannelSet definitions
        boolean success = false;
        String text = null;
        errorMessage = "";
        fileVersion = FILEVERSION_SMPS_PSI;
        int n = 0;
        boolean time_in_days = false;
        // The extension chooses the time unit read from column 0.
        if (f.getName().contains(".in2")) time_in_days = true;
        SerialNumber = "SMPS";
        SMPSbins = 0;
        SMPSdiameters = new float[1024]; // means max number of bins = 1024
        // One log width per bin, filled for the bins read from the first line.
        float[] dlogD = new float[71]; //temporary value
        String[] datastring;
        // Characters 17 to 24 of the file name are read as yyyyMMdd, so the name must keep that
        // layout or parsing throws before the try block.
        String date = f.getName().substring(17, 25); //date is in the file name
        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(4, 6));
        int day = Integer.parseInt(date.substring(6, 8));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(year, month - 1, day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Epoch seconds of that day's UTC midnight, added to every row time.
        int starttime = (int) (c.getTimeInMillis() / 1000); //add daystart to every second value

        try {
            datapoints = 1152; //preallocated
            float[] number = channels.get("number").allocate(datapoints);
            float[] LDSA = channels.get("LDSA").allocate(datapoints);
            float[] diameter = channels.get("diameter").allocate(datapoints);
            float[] surface = channels.get("surface").allocate(datapoints);
            float[] mass = channels.get("mass").allocate(datapoints);
            time = new double[datapoints];
            status = new int[datapoints];
            float[] sigma = channels.get("sigma").allocate(datapoints);
            BufferedReader b = new BufferedReader(new FileReader(f));
            String line = b.readLine(); //first line for size distribution information
            // Commas are turned into dots so that decimal commas parse as numbers.
            line = line.replace(",", ".");
            datastring = line.split("\t");
            has_realsizedistribution = true;
            for (int i = 4; i < datastring.length; i++) {
                if (SMPSbins == 0) {
                    firstSMPSbin = i;
                }
                SMPSdiameters[SMPSbins] = Float.parseFloat(datastring[i]);
                SMPSbins++;
            }
            // Inner bins get half the log distance between their neighbours, the edge bins the
            // one-sided distance. For diameters 10, 20 and 40: dlogD[1] = 0.5 * (log10 40 - log10
            // 10) = 0.301 and dlogD[0] = log10 20 - log10 10 = 0.301.
            for (int i = 1; i < SMPSbins - 1; i++) {
                dlogD[i] = 0.5f * (float) (Math.log10(SMPSdiameters[i + 1]) - Math.log10(SMPSdiameters[i - 1]));
            }
            dlogD[0] = (float) (Math.log10(SMPSdiameters[1]) - Math.log10(SMPSdiameters[0]));
            dlogD[SMPSbins - 1] = (float) (Math.log10(SMPSdiameters[SMPSbins - 1]) - Math.log10(SMPSdiameters[SMPSbins - 2]));
            SMPSdlog = (float) ((Math.log10(SMPSdiameters[SMPSbins - 1]) - Math.log10(SMPSdiameters[0])) / (SMPSbins - 1));//average bin width
            sizedistribution = new float[SMPSbins][datapoints];
            sizedistributionTotalAv = new float[SMPSbins];
            line = b.readLine(); //first line for data
            line = line.replace(",", ".");
            while (line != null) {
                datastring = line.split("\t");
                try {
                    if (!time_in_days) {
                        // For example, 1.5 hours becomes 5400 s after midnight, plus the day
                        // start.
                        time[n] = Double.parseDouble(datastring[0]) * 3600 + starttime;
                    } else {
                        time[n] = Double.parseDouble(datastring[0]) * 24 * 3600 + starttime; //total number is in days
                    }
                    status[n] = 0; //TODO implement status display
                    double calcLDSA = 0;
                    double calcnum = 0;
                    double calcmass = 0;
                    double calcsurface = 0;

                    for (int i = 0; i < SMPSbins; i++) {
                        // An empty field leaves that bin at 0 and adds nothing to the sums.
                        if (!datastring[i + firstSMPSbin].isEmpty()) {
                            float dN = Float.parseFloat(datastring[i + firstSMPSbin]);
                            float d = SMPSdiameters[i];
                            sizedistribution[i][n] = dN;
                            SMPSmax = Math.max(SMPSmax, sizedistribution[i][n]);
                            // Each sum weights dN by its bin width: number is the sum of dN *
                            // dlogD, surface adds pi d^2 * 1e-6, mass 1.2 * pi d^3 / 6 * 1e-9, and
                            // LDSA weights the surface term with ICRP(d).
                            calcnum += dlogD[i] * dN;
                            calcsurface += dlogD[i] * dN * d * d * Math.PI * 1e-6;
                            calcmass += 1.2 * dlogD[i] * dN * d * d * d * Math.PI / 6 * 1e-9;
                            calcLDSA += dlogD[i] * dN * d * d * Math.PI * 1e-6 * ICRP(d);
                        }
                    }
                    LDSA[n] = (float) calcLDSA;
                    surface[n] = (float) calcsurface;
                    mass[n] = (float) calcmass;
                    number[n] = (float) calcnum;

                } catch (NumberFormatException nfe) {
                }

                //calculate geometric mean and sigma of size distribution
                double logMean = 0;
                // Number-weighted mean of log10 diameter; if all particles sit in one bin at 100
                // nm, logMean is 2 and diameter 100.
                for (int i = 0; i < SMPSbins; i++) {
                    logMean += Math.log10(SMPSdiameters[i]) * sizedistribution[i][n] * dlogD[i];
                }
                logMean /= number[n];
                diameter[n] = (float) Math.pow(10, logMean);
                double variance = 0, numberSum = 0;
                // The spread uses the raw bin values as weights, without dlogD, and sigma is 10 to
                // the root of the weighted variance of log10 d.
                for (int j = 0; j < SMPSbins; j++) {
                    double dev = Math.log10(diameter[n]) - Math.log10(SMPSdiameters[j]);
                    variance += dev * dev * sizedistribution[j][n];
                    numberSum += sizedistribution[j][n];
                }
                variance /= numberSum;
                sigma[n] = (float) Math.pow(10, Math.sqrt(variance));

                b.readLine(); //skip units line
                line = b.readLine(); //next line for data
                if (line != null) {
                    line = line.replace(",", ".");
                }
                n++;
            }
            b.close();
            datapoints = n - 1; //skip last value
            // Must precede the shift loop, because time[0] still holds absolute epoch seconds
            // here.
            c.setTimeInMillis((long) (time[0] * 1000)); //the file starts with its first scan
            // SimpleDateFormat uses the default time zone, so startDate and startTime hold the
            // local time of the first scan.
            startDate = new SimpleDateFormat("d.M.yyyy").format(c.getTime());
            startTime = new SimpleDateFormat("HH:mm:ss").format(c.getTime());
            // Backwards so that time[0] is subtracted from each row before it becomes 0.
            for (int i = n - 1; i >= 0; i--) {
                time[i] = time[i] - time[0];
            }
            trimToRows(datapoints);
            maxTimeInSeconds = (int) time[datapoints - 1];
            interval = time[1] - time[0];

            recalculate();
            success = true;
            callback.notify("success");
        } catch (FileNotFoundException fnf) {
            text = "file not found";
            logger.log(Level.SEVERE, null, fnf);
        } catch (IOException ex) {
            text = "generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (NumberFormatException nf) {
            text = "error while parsing file at line: ";
            logger.log(Level.SEVERE, null, nf);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        } finally {
            callback.notify(text);
        }
        return success;
    }


    /**
     * Public entry point: records the file names, reads the file, and logs either the load report
     * or a warning that includes errorMessage.
     */
    public boolean ReadDataFile(File f) {
        FileName = f.getName();
        FullFilename = f.getPath();
        FileDirectory = f.getParent();
        boolean ok = readFile(f);
        //one line that tells what was loaded
        if (ok) logger.info(loadReport());
        else logger.warning("could not read " + f.getName()
                + (errorMessage != null && !errorMessage.isEmpty() ? ": " + errorMessage : ""));
        return ok;
    }

    /** Human-readable device name for the loaded file (file format plus instrument type). */
    String deviceName() {
        // Checked before the switch because readInversionFile does not set fileVersion, which
        // therefore still holds its earlier value.
        if (calibrationOnly) return "inversion file (P2 Pro calibration table)";
        switch (fileVersion) {
            case FILEVERSION_PCB21: return "Solvorix (PCB 2.1)";
            case FILEVERSION_PCB22: return "Solvorix (PCB 2.2)";
            case FILEVERSION_TEM: return "Solvorix TEM";
            case FILEVERSION_PCB23: return "Solvorix (PCB 2.3/2.4)";
            case FILEVERSION_AP: return "Solvorix AP";
            case FILEVERSION_P2: return "Solvorix 2";
            case FILEVERSION_MICRO: return "Solvorix micro";
            case FILEVERSION_DOWNLOAD: return "download file";
            case FILEVERSION_OLS: return "OLS";
            case FILEVERSION_P2LIGHT: return "Solvorix 2 light";
            case FILEVERSION_HEPAC: return "HEPaC";
            case FILEVERSION_DIAGNOSTICS: return "diagnostics file";
            case FILEVERSION_NANOSCAN: return "NanoScan";
            case FILEVERSION_CPC_3750: return "CPC";
            case FILEVERSION_MINIDISC: return "miniDiSC (java tool output)";
            case FILEVERSION_SMPS_PSI: return "SMPS (PSI/TROPOS)";
            case FILEVERSION_CPC: return "CPC";
            case FILEVERSION_SMPS: return "SMPS";
            default: return "file version " + fileVersion;
        }
    }

    /** Describes what was loaded: file, instrument + serial, firmware, calibration, period, length. */
    String loadReport() {
        StringBuilder r = new StringBuilder(FileName == null ? "" : FileName).append("\n").append(deviceName());
        // The serial is left out when it is blank, "unknown", or the same as the device name, as
        // with the placeholder serials the SMPS readers set.
        if (SerialNumber != null && !SerialNumber.trim().isEmpty()
                && !SerialNumber.equalsIgnoreCase("unknown")
                && !SerialNumber.equalsIgnoreCase(deviceName())) {
            r.append(" SN ").append(SerialNumber.trim());
        }
        // "0.##" drops trailing zeros: 333.0 prints as 333 and 1.430 as 1.43.
        java.text.DecimalFormat v = new java.text.DecimalFormat("0.##");
        if (SWversion > 0 || HWversion > 0) {
            r.append("\n");
            if (SWversion > 0) r.append("firmware ").append(v.format(SWversion));
            if (HWversion > 0) r.append(SWversion > 0 ? ", " : "").append("hardware ").append(v.format(HWversion));
        }
        if (calDate != null && !calDate.trim().isEmpty()) r.append("\n").append("calibrated ").append(calDate.trim());
        if (calibrationOnly && proCalDiameter != null) {
            r.append("\n").append(proCalDiameter.length).append(" diameters");
        } else if (fileVersion == FILEVERSION_DIAGNOSTICS) {
            r.append("\n").append(datapoints).append(" rows");
        } else if (datapoints > 0 && time != null && time.length > 0) {
            try {
                // The start includes clockOffset; the end adds the last row time, in milliseconds.
                long start = convertStartDateToCalendar().getTimeInMillis();
                long end = start + (long) (time[time.length - 1] * 1000);
                SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                SimpleDateFormat sameDay = new SimpleDateFormat("HH:mm:ss");
                // Compares the leading "dd.MM.yyyy" part of both formatted dates; only when they
                // differ does the end show its date.
                boolean oneDay = day.format(new java.util.Date(start)).substring(0, 10)
                        .equals(day.format(new java.util.Date(end)).substring(0, 10));
                // For example 125 minutes prints as "2 h 5 min", 45 minutes as "45 min".
                long minutes = Math.max(0, (end - start) / 60000);
                r.append("\n").append(day.format(new java.util.Date(start)))
                 .append(" - ").append((oneDay ? sameDay : day).format(new java.util.Date(end)))
                 .append("\n").append(minutes >= 60 ? (minutes / 60) + " h " + (minutes % 60) + " min"
                                                    : minutes + " min")
                 .append(", ");
            } catch (RuntimeException ex) { // unparseable date: report without the period
                r.append("\n");
            }
            r.append(datapoints).append(" rows");
            if (interval > 0) r.append(", every ").append(v.format(interval)).append(" s");
        }
        if (skippedLines > 0) {
            r.append("\n").append(skippedLines).append(skippedLines == 1 ? " line" : " lines")
                    .append(" could not be read");
            if (firstSkippedLine != null) {
                r.append("\n").append("first: ").append(firstSkippedLine.length() > 50
                        ? firstSkippedLine.substring(0, 50) + " ..." : firstSkippedLine);
            }
        }
        // Warning lines from produceWarnings are copied, except the two trailer lines it appends.
        if (errorMessage != null) {
            for (String w : errorMessage.split("\r?\n")) {
                if (!w.trim().isEmpty()
                        && !w.contains("copied to the clipboard") && !w.contains("data points total")) {
                    r.append("\n").append(w.trim());
                }
            }
        }
        return r.toString();
    }

    /**
     * Chooses a reader by the first matching rule, in this order: no dot in the name, ".inv" or
     * ".in2", "inversion", "diagnostics", "cpc3750", then a station first line; anything else
     * takes the generic path. Because the checks use contains, a name such as "x.inversion.inv"
     * goes to the SMPS reader. The generic path reads the file twice, since counting lines
     * consumes the reader.
     */
    private boolean readFile(File f) {
        boolean success = false;
        String text = null;
        String errorstring = null;
        errorMessage = "";
        BufferedReader b = null;
        try {
            // The reader is opened before the choice and closed in the finally block, even when a
            // dedicated reader opens the file again.
            b = new BufferedReader(new FileReader(f));
            if (!f.getName().contains(".")) { //no extension in filename means the old CPC format
                success = readCPCFile(f, false);
            }
            else if (f.getName().contains(".inv") || f.getName().contains(".in2")) {
                success = read_PSI_SMPS_datafile(f);
            }
            else if (f.getName().toLowerCase().contains("inversion")) { //inversion calibration file
                success = readInversionFile(f);
            }
            else if (f.getName().contains("diagnostics")){
                success = read_diagnostics_file(f);
            }
            else if (f.getName().contains("cpc3750")){ //old text format from CPC3750
                success = readCPCFile(f, true);
            }
            else if (isStationExport(f)) { //CPC "station" export
                success = readStationExport(f);
            }
            else{
                // The header must be consumed first so that CountLines counts body lines only.
                ReadFileHeader(b);
                datapoints = CountLines(b);
                if (fileVersion == FILEVERSION_DOWNLOAD) datapoints += 10; //safety margin
                b.close();
                time = new double[datapoints];
                // Channel rules must be set before allocateRaw and before parsing.
                configureChannels();
                channels.allocateRaw(datapoints);
                status = new int[datapoints]; //all status<>0=issue messages
                if (has_error) for (int i=0; i<datapoints; i++) status[i]=-1; //-1 = no status read
                Channel gain = channels.get("gain");
                if (gain.raw == null && fileVersion > FILEVERSION_TEM && fileVersion != FILEVERSION_DOWNLOAD) {
                    gain.raw = new float[datapoints]; //not set by the generic parsing loop
                }
                // SMPSbins is already known from the header, so the bin arrays can be sized here.
                if (fileVersion == FILEVERSION_SMPS || has_realsizedistribution) {
                    sizedistribution = new float[SMPSbins][datapoints];
                    sizedistributionTotalAv = new float[SMPSbins];
                    if (readsLinesWithGaps()) {
                        // NaN = not reported
                        for (float[] bin : sizedistribution) Arrays.fill(bin, Float.NaN);
                    }
                }

                // ReadFileHeader runs again on the new reader, which repeats its side effects:
                // fileVersion is reset and worked out again, and SMPSbins is recounted; both
                // passes see the same header and get the same result.
                b = new BufferedReader(new FileReader(f));
                ReadFileHeader(b);
                errorstring = ReadFileBody(b);
                b.close();
                FileName = f.getName();
                FileDirectory = f.getParent();
                callback.notify("calculating...");

                // Runs before the warnings because it marks extra rows as selftest rows, which the
                // warnings then skip.
                if (fileVersion == FILEVERSION_PCB23 && has_error) check_selftest();
                // warnZero reads EMzero, so the zero offset must be computed before
                // produceWarnings.
                if (fileVersion != FILEVERSION_SMPS) calculate_EM_zero();
                if (fileVersion != FILEVERSION_SMPS) { //otherwise warning would be shown when loading SMPS data
                    produceWarnings();
                }

                if (fileVersion == FILEVERSION_P2 && SWversion<333.0){
                    UiPrompts.message("Newer firmware is available for your device.\nAt the next service of your device, we\nwill upgrade it", "Alert");
                }


                if (fileVersion == FILEVERSION_P2 && SWversion >= 275 && SWversion <= 313
                        && has_realsizedistribution==false && warnList.contains(Integer.valueOf(SerialNumber))){

                    if (UiPrompts.confirm("Do you want to apply a correction for air pressure (it is recommended!)?", "Pressure correction")){
                        // Runs before recalculate so that the averages reflect the corrected
                        // diameter and number.
                        fixMissingCompensation();
                        UiPrompts.message("Added a pressure compensation for old device firmware\nPlease upgrade your firmware\nContact info@acme-instruments.example for an update", "Alert");
                    }

                }

                recalculate();
                success = true;
                callback.notify("success");
            }
        } catch (FileNotFoundException fnf) {
            text="file not found";
            logger.log(Level.SEVERE, null, fnf);
        } catch (IOException ex) {
            text="generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (NumberFormatException nf) {
            text="error while parsing file at line: " + errorstring;
            logger.log(Level.SEVERE, null, nf);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        } finally {
            // A second close of a BufferedReader has no effect, so closing b here after the
            // generic path closed it is harmless.
            try { if (b != null) b.close(); } catch (IOException ex) { }
            callback.notify(text);
        }
        return success;
    }

    /**
     * Why two parsed files cannot be merged into one longer series, as a short
     * message; null when they can. Only like can join like: same serial,
     * file format and column layout, and only time series.
     */
    String whyNotJoinable(solvorixData o) {
        if (SerialNumber == null || SerialNumber.trim().isEmpty()
                || !SerialNumber.trim().equals(o.SerialNumber.trim())) {
            return "other device";
        }
        if (fileVersion != o.fileVersion || !isTimeSeries() || !o.isTimeSeries()) {
            return "other file format";
        }
        if (SMPSbins != o.SMPSbins || (sizedistribution == null) != (o.sizedistribution == null)
                || !channels.sameChannels(o.channels)) {
            return "other columns";
        }
        return null;
    }

    /**
     * Add the data of a later file to this one, in place: same columns, rows
     * appended in time. Rows of the other file that are not later than the last
     * row of this one are dropped.
     */
    void append(solvorixData o) {
        // offset of the other file's start relative to this one, in s
        double shift = (o.convertStartDateToCalendar().getTimeInMillis()
                - this.convertStartDateToCalendar().getTimeInMillis()) / 1000.0;
        // Example: this file ends at 3600 s, and the other starts 3000 s later with rows every
        // second from 0 to 1000; shifted they span 3000 to 4000, so rows 0 to 600 (601 rows) are
        // not later than 3600 and are skipped.
        double last = datapoints > 0 ? time[datapoints - 1] : Double.NEGATIVE_INFINITY;
        int from = 0;
        // Assumes the other file's times increase; the scan stops at the first row that is later.
        while (from < o.datapoints && o.time[from] + shift <= last) {
            from++;
        }
        int count = o.datapoints - from;
        int n = datapoints + count;

        // Arrays.copyOf grows the arrays and pads with zeros; the loop fills the new tail from
        // position datapoints on.
        time = Arrays.copyOf(time, n);
        status = Arrays.copyOf(status, n);
        for (int j = 0; j < count; j++) {
            time[datapoints + j] = o.time[from + j] + shift;
            status[datapoints + j] = o.status[from + j];
        }

        if (sizedistribution != null) {
            for (int b = 0; b < sizedistribution.length; b++) {
                sizedistribution[b] = Arrays.copyOf(sizedistribution[b], n);
                // Relies on both files having the same number of bins, which whyNotJoinable
                // checks.
                System.arraycopy(o.sizedistribution[b], from, sizedistribution[b], datapoints, count);
            }
        }
        channels.appendRaw(o.channels, datapoints, from, count);

        // Updated last because every copy above uses the old datapoints as the insertion offset.
        datapoints = n;
        // The other file's end, moved onto this file's time axis.
        maxTimeInSeconds = Math.max(maxTimeInSeconds, (int) (o.maxTimeInSeconds + shift));
        skippedLines += o.skippedLines;
        if (firstSkippedLine == null) {
            firstSkippedLine = o.firstSkippedLine;
        }
        // GPS tracks are not joined
        latitude = null;
        longitude = null;
        withGPS = false;
        // counters (minutes of operation) are cumulative device values: report those of the later file
        if (o.minutesOfOperation > 0 || o.LDSAmin > 0) {
            minutesOfOperation = o.minutesOfOperation;
            minutesOfOperationCal = o.minutesOfOperationCal;
            LDSAmin = o.LDSAmin;
            LDSAminCal = o.LDSAminCal;
        }
    }

    /** Finish a join: recompute the derived channels over the whole joined series. */
    void finishJoin() {
        calculate_EM_zero();
        if (channels.get("lowpercentile").raw != null) {
            doLowPercentileFilter();
        }
        recalculate();
    }

    /**
     * Shrink all row arrays to the given number of rows, e.g. when fewer rows
     * were read than lines were counted.
     */
    private void trimToRows(int rows) {
        datapoints = rows;
        time = Arrays.copyOf(time, rows);
        status = Arrays.copyOf(status, rows);
        if (sizedistribution != null) {
            for (int i = 0; i < sizedistribution.length; i++) {
                sizedistribution[i] = Arrays.copyOf(sizedistribution[i], rows);
            }
        }
        channels.trimRaw(rows);
    }

    /**
     * True for formats where an empty field means "not reported", not zero;
     * the SMPS, NanoScan and CPC formats are excluded.
     */
    private boolean readsLinesWithGaps() {
        return fileVersion != FILEVERSION_SMPS
                && fileVersion != FILEVERSION_NANOSCAN
                && fileVersion != FILEVERSION_CPC;
    }

    /** True for download files. */
    private boolean isDownloadFile() {
        return fileVersion == FILEVERSION_DOWNLOAD;
    }

    /** Loose-parsing and averaging rules the file format assigns to generically parsed channels. */
    private void configureChannels() {
        if (readsLinesWithGaps()) {
            channels.treatEmptyAsNotReported();
        }
        Channel dv = channels.get("depvoltage");
        // only AP and P2 files are parsed strictly; elsewhere an empty field is skipped
        dv.setParse(fileVersion == FILEVERSION_AP || fileVersion == FILEVERSION_P2
                ? Channel.Parse.STRICT : Channel.Parse.SKIP_EMPTY);
        // the AP deposition voltage is averaged as a pulsed channel
        dv.setAveraging(fileVersion == FILEVERSION_AP ? Channel.Averaging.PULSED
                : Channel.Averaging.MEAN);
        if (isDownloadFile()) {
            // Download files average these two channels as a plain mean.
            this.channels.get("ucor").setAveraging(Channel.Averaging.MEAN);
            this.channels.get("idiff").setAveraging(Channel.Averaging.MEAN);
        }
    }
    
    /**
     * Recomputes diameter and number of each row from the two amplitudes, using the pressure
     * factor corr = dPcal_p / pressure. The calibration set and the clamp range depend on the
     * deposition voltage, and surface and mass are then derived again. Example: dPcal_p 1000 and
     * pressure 900 give corr 1.111; a flow of 0.5 gives wrong_flow 0.556, which is at most 0.58,
     * so in normal mode r is lowered by 1.1 * 0.056 = 0.061.
     */
    public void fixMissingCompensation(){ //adds the pressure compensation missing in old device firmware
        // Prints the three calibration sets before any value changes.
        cal1.print();
        cal2.print();
        cal3.print(); //factory calibration

        int changed=0;
        float[] amplitude1 = channels.get("amplitude1").raw;
        float[] amplitude2 = channels.get("amplitude2").raw;
        float[] pressure = channels.get("pressure").raw;
        float[] flow = channels.get("flow").raw;
        float[] number = channels.get("number").raw;
        float[] diameter = channels.get("diameter").raw;
        float[] surface = channels.get("surface").raw;
        float[] mass = channels.get("mass").raw;
        float[] depvoltage = channels.get("depvoltage").raw;
        for (int i = 0; i < datapoints; i++) {
            double corr = cal2.dPcal_p/pressure[i];
            double wrong_flow = flow[i]*corr;
            double r = amplitude2[i] / amplitude1[i];
            // Counts down every row. After a jump of more than 100 V it is set to 4, so the jump
            // row and the next three rows copy the previous diameter and number while their
            // surface and mass stay unchanged.
            changed--;
            // i > 0 guards the i-1 access; changed is -1 at i = 0, so the first row is never held.
            if ((i>0 && Math.abs(depvoltage[i]-depvoltage[i-1]) > 100) || changed > 0){ //keep previous values shortly after a deposition voltage change
                diameter[i] = diameter[i-1];
                number[i] = number[i-1];
                if (changed <= 0) changed = 4;
                continue;
            }
            double diam;
            double num;
            if (depvoltage[i] < 200){ //low deposition voltage
                r /= corr; //div by correction factor yields original r value
                diam = cal1.P2cal_getdiameter(r);
                if (diam < 10) diam = 10;
                if (diam > 60) diam = 60;
                num = cal1.P2cal_getnumber(amplitude1[i], diam);
            }
            else if (depvoltage[i] > 600){ //high deposition voltage
                // Above 0.58 the pressure factor is divided out; otherwise a linear flow term is
                // subtracted, with slope 1.7 here and 1.1 in normal mode.
                if (wrong_flow > 0.58) {
                    r /= corr;
                } else {
                    r -= 1.7 * (wrong_flow - 0.5);
                }
                diam = cal3.P2cal_getdiameter(r);
                if (diam > 300) diam = 300;
                if (diam < 80) diam = 80;
                num = cal3.P2cal_getnumber(amplitude1[i], diam);
            }
            else{ //normal operation mode
                if (wrong_flow > 0.58) {
                    r /= corr;
                } else {
                    r -= 1.1 * (wrong_flow - 0.5);
                }
                // Only normal mode clamps r at 0 before it is looked up.
                if (r < 0) r = 0;
                diam = cal2.P2cal_getdiameter(r);
                if (diam > 100) diam = 100;
                if (diam < 25) diam = 25;
                num = cal2.P2cal_getnumber(amplitude1[i], diam);
            }
            diameter[i] = (float) diam;
            number[i] = (float) num;
            // Same surface and mass formulas as ReadFileBody uses for files without those columns.
            surface[i] = (float) (number[i] * 3.1415 * 2.28e-6 * diameter[i] * diameter[i]);
            mass[i] = (float) (number[i] * 3.1415 * 6.38 / 6.0 * diameter[i] * diameter[i] * diameter[i] * 1.2e-9);
        }
    }


     /**
      * Averages first, then builds the low-percentile series, but only when LDSA exists, the data
      * are not a size scan and the file did not bring its own lowpercentile column.
      */
     public void recalculate(){
        if (calibrationOnly) return; //a calibration file carries no time series to recalculate
        doAveraging();
        boolean scanning = fileVersion == FILEVERSION_SMPS || fileVersion == FILEVERSION_SMPS_PSI
                || fileVersion == FILEVERSION_NANOSCAN; //no low-percentile filter for size distribution scans
        if (channels.isPresent("LDSA") && !scanning && !channels.isPresent("lowpercentile")){
            doLowPercentileFilter();
        }
    }

   /**
    * Consumes the reader up to its end; the caller must reopen the file to read the body.
    */
   private int CountLines(BufferedReader b) throws IOException{
      int n = 0;
      while (b.readLine()!=null) n++;
      return n;
   }

   /**
    * Reads lines until one starts with a known column-line prefix; that last line is the column
    * header. Each earlier line is checked for format markers, renamed through HeaderNames, turned
    * from commas into tabs and split on spaces or tabs for the key-value checks. The SMPS and
    * NanoScan-style headers hand over and return early, while every other header ends with column
    * detection on the final line.
    */
   private void ReadFileHeader(BufferedReader b) throws IOException{ //fill all storage variables until tab delimited value section
        String line = "";
        String [] datastring;
        int headerlines = 0;
        
        // Reset on every call because readFile reads the header twice per file.
        fileVersion = FILEVERSION_PCB21;
        SMPSbins = 0;
        // A data line starting with "1" also ends the header, so a file with no header stops at
        // its first line; headerlines is then 1 and the file is taken as FILEVERSION_AP.
        while (!(line.startsWith("Time") || line.startsWith("time") || line.startsWith("1") || line.startsWith("Sample")
                || line.startsWith("Date-Time") || line.startsWith("dateTime") || line.startsWith("uptime"))) {
            line = b.readLine();
            headerlines++;            
            // The serial is the rest of the line with all commas removed.
            if (line != null && line.startsWith("Serial:,")) cpcSerial = line.substring(8).replace(",", "").trim();
            if (line.startsWith("#") && line.contains("DeviceType=OLS")) fileVersion = FILEVERSION_OLS;
            if (line.startsWith("HEPaC")) fileVersion = FILEVERSION_HEPAC;
            if (line.startsWith("[miniDiSC")) fileVersion = FILEVERSION_MINIDISC;
            if (fileVersion == FILEVERSION_MINIDISC && line.contains("start date")){
                line = line.replace("]", "");
                datastring = line.split(" ");
                startDate = datastring[3];
                // The fourth space-separated field, written yyyy-MM-dd, is rearranged to
                // dd.MM.yyyy. The line is then cleared so the checks below ignore it.
                startDate = datastring[3].substring(8, 10)+"."+datastring[3].substring(5, 7)+"."+datastring[3].substring(0, 4);
                line = "";
            }
            if (fileVersion == FILEVERSION_MINIDISC && line.contains("start time")){
                line = line.replace("]", "");
                datastring = line.split(" ");
                startTime = datastring[3];
                datastring = startTime.split(":");
                // For example 08:30:15 gives 8 * 3600 + 30 * 60 + 15 = 30615.
                startTimeInSeconds = Integer.parseInt(datastring[0]) * 3600 + Integer.parseInt(datastring[1]) * 60 +
                        Integer.parseInt(datastring[2]);
                line = ""; //don't waste any more time on this line...
            }
            // Renaming happens before splitting so that the contains checks below see the names
            // used in the code.
            line = HeaderNames.rename(line, HeaderNames.KEY_VALUE_LINES);
            line = HeaderNames.rename(line, HeaderNames.COLUMNS);
            if (fileVersion == FILEVERSION_MINIDISC) line = HeaderNames.rename(line, HeaderNames.MINIDISC_COLUMNS);
            // Commas become tabs so that comma- and tab-separated headers split alike.
            line = line.replace(",", "\t");
            datastring = line.split(" |\t");
            // Both size-distribution headers consume the rest of the header themselves, so the
            // column and status-bit steps at the end of this method do not run for them.
            if (line.startsWith("Sample")) {
                parse_SMPS_header(line, b);
                return;
            }
            if (line.contains("AIM Version")) {
                parse_SMPS_header(line, b);
                return;
            }
            if (line.contains("NanoScan")) {
                parse_Nanoscan_header(line, b);
                return;
            }
            if (line.contains("dateTime")) {
                fileVersion = FILEVERSION_DOWNLOAD;
                // Download files rename their size-bin columns here, before the column line is
                // reached.
                line = HeaderNames.rename(line, HeaderNames.DOWNLOAD_SIZE_BINS);
            }
            if ((line.contains("Solvorix") || line.contains("NPTI")) && !line.contains("Sample")) {
                // The serial is the last field of the line.
                SerialNumber = datastring[datastring.length - 1];
            }
            if (line.contains("[Data recorded with miniDiSC")) {//java tool output
                SerialNumber = datastring[4];
            }
            if (line.contains("Firmware"))
            {
                try {
                    // A firmware field that is not an integer leaves SWversion unchanged, because
                    // the exception is swallowed.
                    line = datastring[datastring.length - 1]; //beware of wrong positioning here with changed header...
                    SWversion = Integer.parseInt(line);
                    line = "";
                } catch (NumberFormatException nfe) {
                }
            }
            if (line.contains("Solvorix1")) { fileVersion = FILEVERSION_P2LIGHT; }
            if (line.contains("Hardware")) { //hardware version is the last field
                // Only the first three characters count, so "3.2a" gives 3.2, and 2.3 or 2.4 gives
                // FILEVERSION_PCB23.
                line = datastring[datastring.length - 1];
                line = line.substring(0, 3);
                HWversion = Double.parseDouble(line);
                if (HWversion == 2.3 || HWversion == 2.4) {
                    fileVersion = FILEVERSION_PCB23;
                }
                if (HWversion == 2.5) {
                    fileVersion = FILEVERSION_AP;
                }
                // OLS, Solvorix1 and HEPaC lines must come before the hardware line to keep their
                // file version.
                if ((HWversion >= 3.0 && HWversion <= 3.9) && (fileVersion != FILEVERSION_OLS
                        && fileVersion != FILEVERSION_P2LIGHT && fileVersion != FILEVERSION_HEPAC)) {
                    fileVersion = FILEVERSION_P2;
                }
                if ((HWversion >= 4.0 && HWversion <= 4.9)) {
                    fileVersion = FILEVERSION_MICRO;
                }
            }
            if (line.contains("Cal params 1")) { //basic calibration
                // Splits on ':' or tab, so fields 1 to 6 hold offset, slope, factor, d0, c and x.
                datastring = line.split(":|\t");
                cal1.offset = Double.parseDouble(datastring[1]);
                cal1.slope = Double.parseDouble(datastring[2]);
                cal1.factor = Double.parseDouble(datastring[3]);
                cal1.d0 = Double.parseDouble(datastring[4]);
                cal1.c = Double.parseDouble(datastring[5]);
                cal1.x = Double.parseDouble(datastring[6]);
                // c and x are shared by default; the other sets replace them only from lines with
                // more than eight fields.
                cal2.c = cal1.c; cal3.c = cal1.c;
                cal2.x = cal1.x; cal3.x = cal1.x;
                has_calibration = true;
            }
            if (line.contains("Cal params 2")) {
                datastring = line.split(":|\t");
                cal2.offset = Double.parseDouble(datastring[1]);
                cal2.slope = Double.parseDouble(datastring[2]);
                cal2.factor = Double.parseDouble(datastring[3]);
                cal2.d0 = Double.parseDouble(datastring[4]);
                if (datastring.length > 8) {
                    cal2.c = Double.parseDouble(datastring[5]);
                    cal2.x = Double.parseDouble(datastring[6]);
                }
            }
            if (line.contains("Cal params 3")) {
                datastring = line.split(":|\t");
                cal3.offset = Double.parseDouble(datastring[1]);
                cal3.slope = Double.parseDouble(datastring[2]);
                cal3.factor = Double.parseDouble(datastring[3]);
                cal3.d0 = Double.parseDouble(datastring[4]);
                if (datastring.length > 8) {
                    cal3.c = Double.parseDouble(datastring[5]);
                    cal3.x = Double.parseDouble(datastring[6]);
                }
            }
            if (line.matches("d[0-7]\t.*")){ //discrete calibration of a P2 Pro
                // one line per calibration diameter: diameter followed by the 5 channels
                String[] fields = line.split("\t");
                // The digit after 'd' selects the row, so "d3\t..." fills row 3 of the eight.
                int row = line.charAt(1) - '0';
                if (proCalDiameter == null) {
                    proCalDiameter = new double[8];
                    proCalValues = new double[8][5];
                }
                proCalDiameter[row] = Double.parseDouble(fields[1]);
                // The k+2 bound lets a short line fill only the channels it has; the rest stay 0.
                for (int k = 0; k < 5 && k+2 < fields.length; k++) {
                    proCalValues[row][k] = Double.parseDouble(fields[k+2]);
                }
            }
            if (line.contains("settings 3")) {
                // Each key follows its value, so the value sits one field before the name: "1013
                // cal_p" gives cal_p 1013, copied to all three sets.
                datastring = line.split(":|\t| ");
                for (int l = 0 ; l < datastring.length; l++) {
                    if (datastring[l].equals("cal_p")) {
                        cal2.cal_p = Double.parseDouble(datastring[l - 1]);
                        cal1.cal_p = cal2.cal_p;
                        cal3.cal_p = cal2.cal_p;
                    }
                    if (datastring[l].equals("cal_T")) {
                        cal2.cal_T = Double.parseDouble(datastring[l - 1]);
                        cal1.cal_T = cal2.cal_T;
                        cal3.cal_T = cal2.cal_T;
                    }
                    if (datastring[l].equals("dPcal_p")) {
                        cal2.dPcal_p = Double.parseDouble(datastring[l - 1]);
                        cal1.dPcal_p = cal2.dPcal_p;
                        cal3.dPcal_p = cal2.dPcal_p;
                    }
                    if (datastring[l].equals("dPcal_T")) {
                        cal2.dPcal_T = Double.parseDouble(datastring[l - 1]);
                        cal1.dPcal_T = cal2.dPcal_T;
                        cal3.dPcal_T = cal2.dPcal_T;
                    }
                }
            }
            if (line.contains("startup")) { //startup gain is the last field
                line = datastring[datastring.length - 1];
                // At most the first five characters of the last field are parsed.
                line = line.substring(0, Math.min(line.length(), 5));
                startupgain = Double.parseDouble(line);
                line = "";
            }
            //calibration constant and date; other lines containing "Calibration" are excluded
            if (line.contains("Calibration") && !(line.contains("Calibration Date:") || line.contains("Calibration 2") || line.contains("Calibration combined") || line.contains("status") || line.contains("CalibrationDate") || line.contains("Pump") || line.contains("LDSACalibration"))) {
                // Only the first four characters of the second field form the constant; the date
                // is the last field.
                calConstant = Double.parseDouble(datastring[1].substring(0, 4));
                calDate = datastring[datastring.length - 1];
            }
            if (line.contains("Start") && !line.contains("Detector Status")) {//start date and start time should have the same index and the other "start"'s appear afterwards
                int add = 0;
                // A "Start Date" line has one more word before the values, so date and time sit
                // one field further right.
                if (line.contains("Start Date")) add = 1;
                startDate = datastring[1 + add];
                startTime = datastring[2 + add];
                datastring = datastring[2 + add].split(":|\t");
                startTimeInSeconds = Integer.parseInt(datastring[0]) * 3600 + Integer.parseInt(datastring[1]) * 60 +
                        Integer.parseInt(datastring[2]);
                if (fileVersion == FILEVERSION_OLS){
                    // Only FILEVERSION_OLS files store the start as epoch seconds.
                    startcalendar = convertStartDateToCalendar();
                    unixstarttime_seconds = startcalendar.getTimeInMillis()/1000;
                }
                if (useTimeSinceMidnight) timeoffset = startTimeInSeconds;
            }
            if (line.contains("statistics")) { //usage counters; also sets the version
                // The counters are read from fixed positions 1 and 4 of the split line, and
                // LDSAminCal from position 10.
                LDSAmin = Integer.parseInt(datastring[1]);
                minutesOfOperation = Integer.parseInt(datastring[4]);
                if (fileVersion<FILEVERSION_PCB22) fileVersion = FILEVERSION_PCB22; //if at this point fileversion is still pcb21 it seems like it is an old version
                // minutes of operation at the last calibration, written as "12345 minCal"
                Matcher minCal = java.util.regex.Pattern.compile("(\\d+)\\s*minCal").matcher(line);
                if (minCal.find()) minutesOfOperationCal = Integer.parseInt(minCal.group(1));
                if (line.contains("LDSAminCal")) LDSAminCal = Integer.parseInt(datastring[10]);
            }
            // The stored gain is the second field, split by spaces or, if that gives one field, by
            // tabs; lines naming an EM or electrometer gain are excluded.
            if (line.contains("gain") && !line.contains("EMgain") && !line.contains("electrometer_gain"))
            {
                datastring = line.split(" ");
                if (datastring.length < 2) datastring = line.split("\t");
                storedgain = Float.parseFloat(datastring[1]);
            }

            if (line.startsWith("Date-Time")) {
                fileVersion = FILEVERSION_CPC;
                // CPC exports keep the number in column 2.
                channels.get("number").column = 2;
                SerialNumber = cpcSerial.isEmpty() ? "CPC" : cpcSerial;
            }
        } //end of loop
        if (headerlines <= 1 && fileVersion == FILEVERSION_PCB21) fileVersion = FILEVERSION_AP; //no header or metadata at all
        // TEM files are recognised from the column line, after the loop.
        if (line.contains("TEM")) { fileVersion = FILEVERSION_TEM; isTEM = true; }
        if (line.contains("uptime")){
            line  = HeaderNames.rename(line, HeaderNames.OLS_COLUMNS);
        }
        if (line.contains("\t")) datastring = line.split("\t"); //check if tab separated or semicolon separated
        else datastring = line.split(";");
        
        for (int i = 0; i < datastring.length; i++) {
            // An N(1000) column is multiplied by 1000 for each parsed value.
            if (datastring[i].equals("N(1000)")){
                channels.get("number").column = i;
                channels.get("number").transform(v -> v * 1000f);
            }
            if (datastring[i].equals("error") || datastring[i].equals("device_status") || datastring[i].equals("status")) {
                ERROR = i;
                has_error = true;
            }
            channels.detectColumn(datastring[i], i); //all the generic column names
            // Runs on each column after detectColumn, so FILEVERSION_AP files never parse a pump
            // current column.
            if (fileVersion == FILEVERSION_AP) channels.get("pumpcurrent").column = -1;
                // Columns such as n6 or n20 are bins whose diameter follows the 'n'; the array is
                // created only once and holds up to 17 bins, and the second header pass refills it
                // from index 0.
                if (datastring[i].matches("n\\d+.*") && !datastring[i].startsWith("D") && !datastring[i].startsWith("t")) { //real size distributions, start with 'n'
                    //format n6, n20, n56, ....
                    if (SMPSdiameters == null) {
                        SMPSdiameters = new float[17];
                        SMPSbins = 0;
                    }
                    has_realsizedistribution = true;
                    if (SMPSbins == 0) firstSMPSbin = i;
                    SMPSdiameters[SMPSbins] = Float.parseFloat(datastring[i].substring(1)); //cut of the n
                    SMPSbins++;
                }
        } //last line is read now

        // Status-bit meanings and the selftest mask depend on the final fileVersion, so they are
        // set only once it is decided.
        statusBits = StatusBits.forFileVersion(fileVersion);
        STATUS_SELFTEST = statusBits.selftestMask();
    }

    /**
     * Reads header lines until the column line, which starts with "Sample #" or "Scan". It takes
     * the serial from a "Classifier S/N" field, then reads the bin columns from the column line
     * and sets the mean bin width.
     */
    private void parse_SMPS_header(String line, BufferedReader b) throws NumberFormatException, IOException {
        String [] datastring;
        fileVersion = FILEVERSION_SMPS;
        SerialNumber = "SMPS";

        SMPSbins = 0;
        SMPSdiameters = new float[1024]; // means max number of bins = 1024

        while (!(line.startsWith("Sample #") /*old AIM version 9*/ || line.startsWith("Scan") /*AIM version 10*/)) {
            line = b.readLine();
            // An "AIM Version" line marks the newer layout, which parseSMPStime uses to read
            // day/month order.
            if (line.startsWith("AIM Version")) AIMversion = 10;
            String[] fields = line.split("\t"); //classifier serial from the file header
            for (int k = 0; k + 1 < fields.length; k++) {
                if (fields[k].trim().equals("Classifier S/N") && !fields[k + 1].trim().isEmpty()) {
                    SerialNumber = fields[k + 1].trim();
                }
            }
            if ((line.startsWith("Sample #") /*old AIM version 9*/ || line.startsWith("Scan") /*AIM version 10*/)) {
                datastring = line.split("\t");
                // A column line with fewer than 10 tab fields is taken as comma separated.
                if (datastring.length < 10) {
                    datastring = line.split(",");
                }
                parseSizeDistributionColumns(datastring, "Geo. Mean", "Geo. Std. Dev");
            }
        }

        SMPSdlog = (float) ((Math.log10(SMPSdiameters[SMPSbins - 1]) - Math.log10(SMPSdiameters[0])) / (SMPSbins - 1));//average bin width
    }

    /**
     * Any column with a digit that does not start with 'D', 't' or '_' and names no reserved or
     * impactor field is a bin diameter. For "Scan\tDate\tTime\t10.2\t11.0\tTotal Conc",
     * firstSMPSbin is 3, SMPSbins is 2 and the number column is 5.
     */
    private void parseSizeDistributionColumns(String[] datastring, String meanName, String gsdName) {
        for (int i = 0; i < datastring.length; i++) {
            if (datastring[i].contains(meanName)) {
                channels.get("diameter").column = i;
            }
            if (datastring[i].contains("Total Conc")) {
                channels.get("number").column = i;
            }
            if (datastring[i].contains(gsdName)) {
                channels.get("sigma").column = i;
            }
            if (datastring[i].matches(".*\\d+.*") && !(datastring[i].startsWith("D")) && !(datastring[i].startsWith("t"))
                    && !(datastring[i].contains("Reserved")) && !(datastring[i].contains("Impactor")) && !(datastring[i].startsWith("_"))) {
                if (SMPSbins == 0) {
                    firstSMPSbin = i;
                }
                SMPSdiameters[SMPSbins] = Float.parseFloat(datastring[i]);
                SMPSbins++;
                channels.get("LDSA").markPresent();
                channels.get("surface").markPresent();
                channels.get("mass").markPresent();
                has_realsizedistribution = true;
            }
        }
    }


    /**
     * Reads lines until the comma-separated column line starting with "File", taking the device's
     * serial on the way; bins are capped at 16.
     */
    private void parse_Nanoscan_header(String line, BufferedReader b) throws NumberFormatException, IOException {
        String [] datastring;
        fileVersion = FILEVERSION_NANOSCAN;
        SerialNumber = "Nanoscan";

        SMPSbins = 0;
        SMPSdiameters = new float[16]; // means max number of bins = 16

        while (!line.startsWith("File")) {
            line = b.readLine();
            // Nanoscan writes its own serial
            if (line.startsWith("Serial Number,")) {
                String sn = line.substring("Serial Number,".length()).replace(",", "").trim();
                if (!sn.isEmpty()) SerialNumber = sn;
            }
            if (line.startsWith("File")){
                datastring = line.split(",");
                parseSizeDistributionColumns(datastring, "Geo Mean", "GSD");
            }
        }

        SMPSdlog = (float) ((Math.log10(SMPSdiameters[SMPSbins - 1]) - Math.log10(SMPSdiameters[0])) / (SMPSbins - 1));//average bin width

    }

    /**
     * Expects the date as day.month.year and the time as hour:minute:second, and builds a calendar
     * in the default zone with milliseconds 0.
     */
    Calendar parseStartTime(String date, String time) {
        Calendar cal = Calendar.getInstance();
        String[] datastring = date.split("\\.");
        int year = Integer.parseInt(datastring[2]);
        int day = Integer.parseInt(datastring[0]);
        int month = Integer.parseInt(datastring[1]);
        datastring = time.split(":");
        int hour = Integer.parseInt(datastring[0]);
        int minute = Integer.parseInt(datastring[1]);
        int second = Integer.parseInt(datastring[2]);
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * A date longer than 12 characters holds both date and time separated by a space and marks
     * AIMversion 10. Slash dates are month/day/year unless AIMversion is 10, then day/month/year.
     * For "02/13/21" in that case the month 13 sets flip_month_and_day, giving 13 February, and
     * every later date is swapped too.
     */
    Calendar parseSMPStime(String date, String time) {
        Calendar cal = Calendar.getInstance();
        if (date.length()>12){
            String [] datastring = date.split(" ");
            date = datastring[0];
            time = datastring[1];
            AIMversion=10;
        }
        int year, month, day, hour, minute, second;
        if (date.contains("/")) {
            String[] datastring = date.split("/");
            year = Integer.parseInt(datastring[2]);
            day = Integer.parseInt(datastring[1]);
            month = Integer.parseInt(datastring[0]);
            if (AIMversion == 10) { //in AIM v10 we have day/month/year
                day = Integer.parseInt(datastring[0]);
                month = Integer.parseInt(datastring[1]);
                if (month > 12) flip_month_and_day = true; //after the first wrong timestamp all following timestamps are interpreted correctly
                if (flip_month_and_day) {
                    day = Integer.parseInt(datastring[1]);
                    month = Integer.parseInt(datastring[0]);
                }
            }
        } else {
            String[] datastring = date.split("\\.");
            year = Integer.parseInt(datastring[2]);
            month = Integer.parseInt(datastring[1]);
            day = Integer.parseInt(datastring[0]);
        }
        // Two-digit years are moved up, so 21 becomes 2021.
        if (year < 1990) year += 2000; //two-digit year
        String[] datastring = time.split(":");
        hour = Integer.parseInt(datastring[0]);
        minute = Integer.parseInt(datastring[1]);
        if (datastring.length > 2) {
            second = Integer.parseInt(datastring[2]);
        } else {
            second = 0;
        }
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }


    /**
     * Returns epoch seconds; with setstart it also stores the start as seconds after local
     * midnight.
     */
    int convertSMPStime(String date, String time, boolean setstart) {
        Calendar cal = parseSMPStime(date, time);
        if (setstart) startTimeInSeconds = 3600*cal.get(Calendar.HOUR_OF_DAY) + 60*cal.get(Calendar.MINUTE)+cal.get(Calendar.SECOND);
        if (useTimeSinceMidnight && setstart) timeoffset = startTimeInSeconds;
        return (int) (cal.getTimeInMillis() / 1000);
    }

    /** Epoch milliseconds (whole seconds) of an ISO timestamp, with or without zone; without one local time is assumed. */
    static long parseTimestamp(String text) {
        // A space between date and time becomes 'T' for the ISO parsers; getEpochSecond drops any
        // fraction, so 12:00:00.7 counts as 12:00:00.
        String t = text.trim().replace(' ', 'T');
        Instant instant;
        if (hasZone(t)) {
            instant = OffsetDateTime.parse(t).toInstant();
        } else {
            instant = LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant();
        }
        return instant.getEpochSecond() * 1000L;
    }

    /** True if the ISO timestamp ends with a zone ("Z" or an offset). */
    static boolean hasZone(String t) {
        // For example "...T10:00:00+02:00" has a zone, "...T10:00:00" has none.
        return t.endsWith("Z") || t.matches(".*T.*[+-]\\d\\d:\\d\\d$");
    }

    /**
     * Zoned timestamps go through parseTimestamp and are read back in local time. Other values are
     * split at a space or 'T', with the date written year-month-day or day.month.year. With
     * setstart, the start fields are written without zero padding, such as 9:5:3 for the time.
     */
    int convertCPCtime(String datetime, boolean setstart) {
        if (hasZone(datetime.trim().replace(' ', 'T'))) { //timestamp with time zone
            long millis = parseTimestamp(datetime);
            Calendar local = Calendar.getInstance();
            local.setTimeInMillis(millis);
            int hour = local.get(Calendar.HOUR_OF_DAY);
            int minute = local.get(Calendar.MINUTE);
            int second = local.get(Calendar.SECOND);
            if (setstart) {
                startDate = local.get(Calendar.DAY_OF_MONTH) + "." + (local.get(Calendar.MONTH) + 1) + "." + local.get(Calendar.YEAR);
                startTime = hour + ":" + minute + ":" + second;
            }
            if (setstart) startTimeInSeconds = hour * 3600 + minute * 60 + second;
            if (useTimeSinceMidnight && setstart) timeoffset = startTimeInSeconds;
            return (int) (millis / 1000);
        }
        Calendar c = Calendar.getInstance();
        int year = 0, month = 0, day = 0, hour, minute, second = 0;
        String[] datastring;
        String[] datetimesplit = datetime.split("[ T]"); //date and time separated by a space or a T
        if (datetimesplit[0].contains("-")) {
            datastring = datetimesplit[0].split("-");
            year = Integer.parseInt(datastring[0]);
            day = Integer.parseInt(datastring[2]);
            month = Integer.parseInt(datastring[1]);
        } else { //European style date with . as separator
            datastring = datetimesplit[0].split("\\.");
            day = Integer.parseInt(datastring[0]);
            month = Integer.parseInt(datastring[1]);
            year = Integer.parseInt(datastring[2]);
        }
        datastring = datetimesplit[1].split(":");
        hour = Integer.parseInt(datastring[0]);
        minute = Integer.parseInt(datastring[1]);
        // Only the first two digits count, so "07.25" is read as 7 seconds.
        if (datastring.length > 2) second = Integer.parseInt(datastring[2].length() > 2 ? datastring[2].substring(0, 2) : datastring[2]); //ignore fractional seconds
        if (setstart) {
            startDate = day + "." + month + "." + year;
            startTime = hour + ":" + minute + ":" + second;
        }
        if (setstart) startTimeInSeconds = hour * 3600 + minute * 60 + second;
        if (useTimeSinceMidnight && setstart) timeoffset = startTimeInSeconds;
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Body reader for the generic CPC path: comma- or tab-separated lines with the date-time in
     * column 0 and the number in the column the header chose. Failed lines are counted in
     * skippedLines and do not advance n.
     */
    private void ReadCPCFileBody(BufferedReader b) throws IOException {
        String[] datastring;
        float[] number = channels.get("number").raw; int NUMBER = channels.get("number").column;
        String line = b.readLine();
        int n = 0;
        while (line != null) {
            datastring = line.split(",|\t"); //comma or tab separated
            try {
                number[n] = Float.parseFloat(datastring[NUMBER]);
                time[n] = convertCPCtime(datastring[0], n==0);
                n++;
            } catch (Exception ex) {
                skippedLines++;
            }
            line = b.readLine();
        }
        // Backwards so that time[0] is subtracted from each row before it becomes 0.
        for (int i = n - 1; i >= 0; i--) { //time relative to start
            time[i] = time[i] - time[0];
        }
        if (n < datapoints) trimToRows(n);
        maxTimeInSeconds = (int) time[datapoints - 1];
        interval = time[1] - time[0];
        if (interval < 1){
            interval = 1;
        }
    }

    /**
     * Parses one scan per line: number, geometric mean diameter and sigma come from the header's
     * columns, the date and time from columns 1 and 2 or one combined field, then the bins.
     * Surface, mass and LDSA are summed over the bins with binFactor as the width factor. Bin
     * values of the nanoscan layout are stored divided by SMPSdlog.
     */
    private void readSizeDistributionBody(BufferedReader b, boolean nanoscan) throws IOException {
        String[] datastring;
        float[] LDSA = channels.get("LDSA").raw;
        float[] number = channels.get("number").raw; int NUMBER = channels.get("number").column;
        float[] diameter = channels.get("diameter").raw; int DIAMETER = channels.get("diameter").column;
        float[] surface = channels.get("surface").raw;
        float[] mass = channels.get("mass").raw;
        float[] sigma = channels.get("sigma").raw; int SIGMA = channels.get("sigma").column;
        String line = b.readLine();
        int n = 0;
        float binFactor = nanoscan ? SMPSdlog / SMPSdlog : SMPSdlog;
        while (line != null) {
            datastring = line.split(nanoscan ? "," : "\t");
            if (!nanoscan && datastring.length < 10) { //AIM file with , as separator
                datastring = line.split(",");
            }
            try {
                number[n] = Float.parseFloat(datastring[NUMBER]);
                diameter[n] = Float.parseFloat(datastring[DIAMETER]);
                sigma[n] = Float.parseFloat(datastring[SIGMA]);
                String date = datastring[1], time_ = datastring[2]; //default: old file / AIM format
                // The combined-field split feeds startDate and startTime; for the AIM layout the
                // row time below is still parsed from columns 1 and 2, and parseSMPStime splits a
                // combined field itself.
                if (nanoscan || (n == 0 && datastring[1].length() > 12)) { //date and time in one field
                    String[] datetimestring = datastring[nanoscan ? 2 : 1].split(" ");
                    date = datetimestring[0];
                    time_ = datetimestring[1];
                }
                if (n == 0){
                    startDate =  date;
                    startTime =  time_;
                }
                time[n] = nanoscan ? convertSMPStime(date, time_, n==0) : convertSMPStime(datastring[1], datastring[2], n==0);
                if (time[n] > maxTimeInSeconds) {
                    maxTimeInSeconds = (int) time[n];
                }
                status[n] = 0; //TODO: implement full status bit display
                double calcLDSA = 0;
                double calcmass = 0;
                double calcsurface = 0;

                for (int i = firstSMPSbin; i < (firstSMPSbin+SMPSbins); i++) { //all size bins
                    // Short lines or empty fields leave the bin at 0.
                    if (datastring.length > i && !datastring[i].isEmpty()) { 
                        sizedistribution[i-firstSMPSbin][n] = nanoscan ? Float.parseFloat(datastring[i]) / SMPSdlog : Float.parseFloat(datastring[i]);
                        SMPSmax = Math.max(SMPSmax, sizedistribution[i - firstSMPSbin][n]);
                        calcsurface += (binFactor) * Float.parseFloat(datastring[i]) * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * Math.PI * 1e-6;
                        calcmass += 1.2 * (binFactor) * Float.parseFloat(datastring[i]) * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * Math.PI / 6 * 1e-9;
                        calcLDSA += (binFactor) * Float.parseFloat(datastring[i]) * SMPSdiameters[i-firstSMPSbin] * SMPSdiameters[i-firstSMPSbin] * Math.PI * 1e-6 * ICRP(SMPSdiameters[i-firstSMPSbin]);
                    }
                }
                LDSA[n] = (float) (calcLDSA);
                surface[n] = (float) (calcsurface);
                mass[n] = (float) (calcmass);
                n++;
            } catch (Exception ex) {
                skippedLines++;
            }
            line = b.readLine();
        }
        for (int i = n - 1; i >= 0; i--) { //time relative to start
            time[i] = time[i] - time[0];
        }
        if (n < datapoints) trimToRows(n);
        interval = time[1] - time[0];
        if (interval == 0) interval = 1; //set interval to 1 sec instead of 0
    }

    /**
     * Hands CPC, SMPS and NanoScan-style bodies to their own readers. The generic loop parses
     * time, status, the channels and bins of each line. After the loop it fills gaps, derives
     * surface and mass, repairs leading zero pressures, fills missing status and sets interval.
     * Download and OLS times are then rebased to 0, the download sigma derived, and the arrays
     * trimmed.
     */
    private String ReadFileBody(BufferedReader b) throws IOException {
        String[] datastring;
        int n = 0;
        int errors = 0; String errormessage = null;
        // Array references are taken once here; readFile allocated them before this call.
        float[] pressure = channels.get("pressure").raw;
        float[] number = channels.get("number").raw;
        float[] diameter = channels.get("diameter").raw;
        
        if (fileVersion == FILEVERSION_CPC){
            ReadCPCFileBody(b);
            return errormessage;
        }
        if (fileVersion == FILEVERSION_SMPS) {
            readSizeDistributionBody(b, false);
            return errormessage;
        }
        if (fileVersion == FILEVERSION_NANOSCAN) {//equivalent size distribution format
            readSizeDistributionBody(b, true);
            return errormessage;
        }
        String line = b.readLine();
        while (line != null) {
            if (line.length() < 5 && fileVersion != FILEVERSION_MINIDISC) { //short lines, e.g. a truncated last line, are skipped
                line = b.readLine();
                continue;
            }
            if (isDownloadFile()) {
                // Download lines containing "null" or shorter than 20 characters are skipped
                // without counting.
                if (line.contains("null") || line.length() < 20) {
                    line = b.readLine();
                    continue;
                }
                datastring = line.split(",|\t", -1); //keep empty fields (missing number concentration)
            } else {
                datastring = line.split("\t");
            }
            if (datastring.length > 1 || fileVersion == FILEVERSION_MINIDISC) { //last line is empty sometimes
                try {
                    if (isDownloadFile()) {
                        long millis = parseTimestamp(datastring[0]); //written in local time with zone, or UTC "Z"
                        if (n == 0) {
                            startTime = new SimpleDateFormat("HH:mm:ss").format(new java.util.Date(millis));
                            startDate = new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(millis));
                        }
                        time[n] = (millis - startepoch) / 1000L; //set time to 0 in order to prevent data overflow
                        if (time[n] > maxTimeInSeconds) maxTimeInSeconds = (int) time[n];
                    } else {
                        // TIME is 0 by default, so the first field is the time in seconds.
                        time[n] = Float.parseFloat(datastring[TIME]);
                    }
                    if (time[n] > maxTimeInSeconds) maxTimeInSeconds = (int) time[n];
                    // Status is read only if the column exists and the field is non-empty;
                    // otherwise it keeps the -1 preset for filling below.
                    if (has_error && datastring.length > ERROR && datastring[ERROR].length() > 0) {
                        if (fileVersion == FILEVERSION_DOWNLOAD) {//"105.0" has to become a 105
                            status[n] = (Double.valueOf(datastring[ERROR])).intValue();
                        } else {
                            status[n] = Integer.parseInt(datastring[ERROR]);
                        }
                    }

                    // ChannelSet parses every detected column of the line into row n.
                    channels.parseRow(datastring, n);

                    if (has_realsizedistribution) {
                        // Short lines keep their channel values but no bins, and still count as a
                        // row.
                        if (datastring.length < 10) {
                            n++;
                            line = b.readLine();
                            continue; //skip size distribution for incomplete line
                        }
                        for (int i = firstSMPSbin; i < (firstSMPSbin + SMPSbins); i++) { //all size bins
                            if (datastring.length > i && !datastring[i].isEmpty()) {
                                sizedistribution[i - firstSMPSbin][n] = Float.parseFloat(datastring[i]);
                                SMPSmax = Math.max(SMPSmax, sizedistribution[i - firstSMPSbin][n]);
                            }
                        }
                    }
                    n++;
                } catch (Exception ex) {
                    errors++;
                    // remember where parsing stopped, for the load report
                    if (firstSkippedLine == null) firstSkippedLine = "data line " + (n + 1) + ": " + line.trim();
                    logger.log(Level.FINE, "skipped line " + (n + 1), ex);
                }
            }
            line = b.readLine();
            // Progress is reported every 10000 rows, and also on each line read while n is still
            // 0.
            if (n % 10000 == 0) callback.notify("parsing file, line " + n);
        }
        skippedLines += errors;
        if (readsLinesWithGaps()) {
            // Values marked not reported are replaced by the last reported value, in the channels
            // and in each bin.
            channels.holdLastReported();
            if (sizedistribution != null) for (float[] bin : sizedistribution) ChannelSet.holdLastReported(bin);
        }
        // Derived only when the file has neither surface nor mass; for number 1000 and diameter
        // 100 the surface is 1000 * 3.1415 * 2.28e-6 * 10000 = 71.6.
        if (number != null && diameter != null && !channels.isPresent("surface") && !channels.isPresent("mass")){
            float[] mass = channels.get("mass").allocate(datapoints);
            float[] surface = channels.get("surface").allocate(datapoints);
            for (int i=0; i< datapoints; i++){
                surface[i] = (float) (number[i]*3.1415 * 2.28e-6 * diameter[i] * diameter[i]);
                mass[i]    = (float) (number[i]*3.1415 * 6.38/6.0 * diameter[i] * diameter[i] * diameter[i] * 1.2e-9);
            }
        }

        if (pressure != null) {
            int i = 0;
            while (i < pressure.length - 1 && pressure[i] == 0) i++; //first pressure point in file is often 0
            // Example: pressures 0, 0, 950, 951 give m = 2, and rows 0 to 2 become 950.
            int m = i;
            for (i = m; i >= 0; i--) { //ignore the 0-values
                pressure[i] = pressure[m];
            }
        }

        if (has_error) {
            int last = -1;
            // Finds the first status that is not -1; for -1, -1, 4, -1, 0 that is 4, and the fill
            // below gives 4, 4, 4, 4, 0, so leading gaps also take the first reported value.
            for (int i = 0; i < n && last == -1; i++) {
                last = status[i]; // find first value
            }
            if (last != -1) { //there is really an error value in the data, otherwise make no change
                // Runs over the whole array, so rows after the last read row, still -1, are filled
                // as well.
                for (int i = 0; i < status.length; i++) {
                    if (status[i] == -1) {
                        status[i] = last; //fill up empty error values with previous value
                    } else {
                        last = status[i];
                    }
                }
            }
        }

        interval = time[1] - time[0];
        if (interval == 0) interval = 1; //set interval to 1 sec instead of 0

        if (fileVersion == FILEVERSION_DOWNLOAD) { //adjust to start indexed at 0
            // Reduced before the loop, because the loop sets time[0] to 0 last.
            maxTimeInSeconds -= time[0];
            for (int i = n - 1; i >= 0; i--) {
                time[i] -= time[0];
            }
            // Sigma is weighted by the raw values of the first eight bins and centred on each
            // row's mean diameter.
            if (has_realsizedistribution && !channels.isPresent("sigma")) { //also calculate geometric standard deviation
                float[] sigma = channels.get("sigma").allocate(datapoints);
                for (int i = 0; i < datapoints; i++) {
                    double variance = 0, numberSum = 0;
                    for (int j = 0; j < 8; j++) {
                        double dev = Math.log10(diameter[i]) - Math.log10(SMPSdiameters[j]);
                        variance += dev * dev * sizedistribution[j][i];
                        numberSum += sizedistribution[j][i];
                    }
                    sigma[i] = (float) Math.pow(10, Math.sqrt(variance / numberSum));
                }
            }
        }

        if (fileVersion == FILEVERSION_OLS) {
            maxTimeInSeconds -= time[0];
            for (int i = datapoints - 1; i >= 0; i--) {
                time[i] -= time[0]; 
            }
        }
        // fewer rows read than lines counted: shrink the arrays
        if (n >= 2 && n < datapoints) {
            trimToRows(n);
        }

        return errormessage;
    }

    /**
     * Takes a diameter in nanometres, converts it to micrometres, and returns the weight that the
     * LDSA sums apply to the surface term of each bin.
     */
    private float ICRP(float diameter){
        double d=diameter/1000.0;
        double al=1.55e-2/d*(Math.exp(-4.16e-1*Math.pow((Math.log(d)+2.84),2))+19.11*Math.exp(-4.82e-1*Math.pow((Math.log(d)-1.362),2)));
        return (float)al;
    }


    /**
     * Check the selftest events and document the gains calculated
     */
    public void check_selftest(){
        float[] LDSA = channels.get("LDSA").raw;
        int index = 1;
        float tmpgain = 0;
        // Per selftest, gain[k] is the gain found, gaintime[k] the start time of its selftest and
        // gainindex[k] the row where that gain takes over; index 0 holds the startup gain at time
        // 0.
        float[] gain = new float[datapoints/3600 + 10]; //assume not more than one selftest evaluation per hour
        float[] gaintime = new float[gain.length]; //assume not more than one selftest evaluation per hour
        float [] calcgain = channels.get("gain").raw;
        int[] gainindex = new int[gain.length];
        gain[0] = (float) startupgain;
        // A missing startup gain of 0 is replaced by 1.
        if (gain[0] == 0) gain[0] = 1;
        gaintime[0] = 0;
        gainindex[0] = 0;
        int i;
        for (i = 0; i < datapoints-6; i++) {
            if ((status[i] & STATUS_SELFTEST) != 0 && LDSA != null){ //gain from the median of 10 points after the selftest start
                int start = i;
                // Advances i to the first row after the run of selftest rows; that row is where
                // the new gain starts.
                for (; i < datapoints && (status[i] & STATUS_SELFTEST) != 0; i++) {}
                int end = i;
                // Sorts LDSA rows start+5 to start+14 and takes the sixth value divided by 100;
                // values 90 to 99 give 0.95.
                float[] zero = Arrays.copyOfRange(LDSA, start + 5, start + 15);
                Arrays.sort(zero);
                gain[index] = zero[5] / 100;
                gaintime[index] = (float) time[start];
                gainindex[index] = i;
                index++;
                for (int j = 0; j < 5 && i + j < datapoints; j++) {
                    // The five rows after the selftest, as far as the file goes, also get the bit.
                    // Warnings, the low-percentile filter and averaging then treat them as selftest rows.
                    status[i + j] |= STATUS_SELFTEST;
                }
                i += 5; //leave bit set, but skip to supress multiple calculation
                channels.get("gain").markPresent();
            }
        }
        if (index != 0) {
            // A closing entry at the last row repeats the last gain, so after the final selftest
            // the gain stays flat.
            gain[index] = gain[index - 1]; //last point has the gain of the previous selftest
            gaintime[index] = (float) time[datapoints - 1];
            gainindex[index] = datapoints - 1;
        }
        index = 0;
        tmpgain = gain[0];
        // Interpolates linearly between consecutive entries and moves to the next entry at its
        // gainindex row. Example: gain 1 at 0 s and 0.9 from a selftest at 3600 s give 1 + 1800 *
        // (0.9 - 1) / 3600 = 0.95 at 1800 s.
        for (i = 0; i < datapoints; i++) {
            if (i == gainindex[index + 1]) {
                tmpgain = gain[index + 1];
                index++;
            }
            calcgain[i] = tmpgain;

            //linear interpolation between the selftest gains
            calcgain[i] = (float) (calcgain[i] + (time[i] - gaintime[index]) * (gain[index + 1] - gain[index]) / (gaintime[index + 1] - gaintime[index]));
        }
    }

    /**
     * Proposes a name from FileName: the first part of a joined name, with any extension of up to
     * four characters removed, plus "_joined" when joined and "_output". It then lets the user
     * pick text or xlsx and writes the file. It returns the chosen file, or null when the dialog
     * is cancelled; errors are shown in a dialog and the file is still returned.
     */
    File SaveData(File datadirectory, File savedirectory) {
        String outputfilename = "";
        File out = null;
        String text = null;
        try {
            boolean joined = FileName.contains(" + "); //add text marker, if more than one file is merged into one
            outputfilename = joined ? FileName.substring(0, FileName.indexOf(" + ")) : FileName;
            // For "run1.txt + run2.txt" the proposal is "run1_joined_output".
            outputfilename = outputfilename.replaceAll("\\.[A-Za-z0-9]{1,4}$", "") + (joined ? "_joined" : "") + "_output";
            if (datadirectory == null) datadirectory = new File("C:");
            if (savedirectory == null) savedirectory = datadirectory;
            // The dialog opens in the parent folder of savedirectory.
            JFileChooser fc = new JFileChooser(savedirectory.getParent());
            fc.setDialogTitle("save output file");
            javax.swing.filechooser.FileNameExtensionFilter textFilter =
                    new javax.swing.filechooser.FileNameExtensionFilter("Text, tab separated (.txt)", "txt");
            javax.swing.filechooser.FileNameExtensionFilter excel =
                    new javax.swing.filechooser.FileNameExtensionFilter("Excel (.xlsx)", "xlsx");
            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(textFilter);
            fc.addChoosableFileFilter(excel);
            fc.setFileFilter(exportExcel ? excel : textFilter);
            fc.setSelectedFile(new File(outputfilename + (exportExcel ? ".xlsx" : ".txt")));
            // Switching the filter swaps the extension of the typed name between .txt and .xlsx.
            fc.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, e -> {
                String ext = fc.getFileFilter() == excel ? ".xlsx" : ".txt";
                // Only file chooser UIs derived from BasicFileChooserUI expose the typed name;
                // with any other the name is left as it is.
                if (!(fc.getUI() instanceof javax.swing.plaf.basic.BasicFileChooserUI ui)) return;
                String name = ui.getFileName();
                if (name == null || name.isEmpty()) return;
                ui.setFileName(name.replaceAll("\\.(txt|xlsx)$", "") + ext);
            });
            if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null;
            out = fc.getSelectedFile();
            if (out == null) return out;
            // xlsx is chosen by a ".xlsx" name, or by the Excel filter unless the name ends in
            // ".txt". "report" with the Excel filter becomes report.xlsx, while "report.csv" with
            // the text filter keeps its name because it already has a dot.
            boolean excelFile = out.getName().toLowerCase().endsWith(".xlsx")
                    || (fc.getFileFilter() == excel && !out.getName().toLowerCase().endsWith(".txt"));
            if (excelFile && !out.getName().toLowerCase().endsWith(".xlsx")) out = new File(out.getPath() + ".xlsx");
            else if (!excelFile && !out.getName().contains(".")) out = new File(out.getPath() + ".txt");
            // Remembered in the static field, so the next save dialog preselects this format.
            exportExcel = excelFile;
            savedirectory = out;

            if (excelFile) {
                XlsxExport.write(this, out);
            } else {
                try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
                    WriteHeader(w);
                    WriteData(w);
                }
            }
            logger.info("exported " + FileName + " (averaging " + averageOver + " s) to " + out.getPath());
        }
        catch (FileNotFoundException fnf) {
            logger.log(Level.SEVERE, null, fnf);
            text="file not found";
        } catch (IOException ex) {
            text="generic file IO exception occurred";
            logger.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            text = ex.toString();
            logger.log(Level.SEVERE, null, ex);
        }
        if (text != null) {
               JOptionPane.showMessageDialog(null, text, "Alert", JOptionPane.WARNING_MESSAGE);
        }
        return out;
    }

    /** The export header, as defined by {@link DataExport#writeHeader}. */
    void WriteHeader(BufferedWriter w) throws IOException {
        DataExport.writeHeader(this, w);
    }

    /** The data section, as defined by {@link DataExport#writeData}. */
    void WriteData(BufferedWriter w) throws IOException {
        DataExport.writeData(this, w);
    }

    int averagedPoints() {
        return avDataPoints;
    }

    /**
     * Valid only after doAveraging; i must be below averagedPoints().
     */
    int rowOf(int i) {
        return firstRowOfAveragedPoint[i];
    }

    //time since start -> real time displayed to user
    String constructTimeStamp(double time_since_start) {
        Calendar c = convertStartDateToCalendar();
        c.add(Calendar.SECOND, (int) time_since_start);
        return DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM).format(c.getTime());
    }


    public Calendar convertStartDateToCalendar() {
        Calendar c = startCalendarOfFile();
        // clockOffset is in seconds and is added as rounded milliseconds, so 1.5 adds 1500 ms.
        if (clockOffset != 0) c.add(Calendar.MILLISECOND, (int) Math.round(clockOffset*1000));
        return c;
    }

    /**
     * SMPS and NanoScan-style starts go through parseSMPStime, download starts through
     * parseStartTime, and all others are read as day.month.year with hour:minute:second.
     */
    private Calendar startCalendarOfFile() {
        Calendar c = Calendar.getInstance();
        if (fileVersion == FILEVERSION_SMPS || fileVersion == FILEVERSION_NANOSCAN) {
            c = parseSMPStime(startDate, startTime);
        }
        else if (fileVersion == FILEVERSION_DOWNLOAD) {
            c = parseStartTime(startDate, startTime); //start Date refers to first line of file
        }
        else{
            // day.month.year
            String[] datastring = startDate.split("\\.");
            int year = Integer.parseInt(datastring[2]);
            int month = Integer.parseInt(datastring[1]);
            int day = Integer.parseInt(datastring[0]);
            datastring = startTime.split(":");
            int hour = Integer.parseInt(datastring[0]);
            int minute = Integer.parseInt(datastring[1]);
            int second = Integer.parseInt(datastring[2]);
            c.set(year, month - 1, day, hour, minute, second);
            c.set(Calendar.MILLISECOND, 0);
            // Forces the calendar to compute its time from the fields just set.
            c.getTimeInMillis();
        }
        return c;
    }

    /**
     * Takes the mean of each row and the next as the zero offset; the last row is left unset. EM
     * is skipped when the file has its own EMzero column, and EM2 is computed only for
     * FILEVERSION_P2. EM values 2 and 4 give 3.
     */
    private void calculate_EM_zero() {
        float[] EM = channels.get("EM").raw;
        float[] EMzero = channels.get("EMzero").raw;
        float[] EM2 = channels.get("EM2").raw;
        float[] EM2zero = channels.get("EM2zero").raw;
        if (channels.isPresent("EM") && channels.get("EMzero").column < 0 ) { //do not recalculate if file has it
            for (int i = 0; i < datapoints-1; i++) {
                EMzero[i] = (EM[i] + EM[i + 1]) / 2;
            }
        }
        if (channels.isPresent("EM2") && fileVersion==FILEVERSION_P2) {
            for (int i = 0; i < datapoints-1; i++) {
                EM2zero[i] = (EM2[i] + EM2[i + 1]) / 2;
            }
        }
    }

    private void doAveraging() {
        int highlow;
        int n = datapoints;
        // One entry more than the rows, for the sentinel that closes the last bin.
        int[] starts = new int[n + 1];
        int bins = 0;
        long previous = Long.MIN_VALUE;
        // align the bins to the clock time if requested, otherwise to the first row
        double offset = alignAverages ? (startTimeInSeconds + clockOffset)
                                      : (n > 0 ? -time[0] : 0);

        // bin the rows: consecutive rows of equal bin index form one averaged point
        for (int r = 0; r < n; r++) {
            long bin = averageOver <= 1 ? r : (long) Math.floor((time[r] + offset) / averageOver);
            // Only consecutive rows with the same bin id join; the same id appearing again after
            // another id starts a new point.
            if (r == 0 || bin != previous) {
                starts[bins++] = r;
                previous = bin;
            }
        }
        starts[bins] = n;
        avDataPoints = bins;
        firstRowOfAveragedPoint = Arrays.copyOf(starts, bins);

        SMPSmaxAv = 0;
        // Computed before the averaged arrays are built so that LDSAcorr is averaged like any raw
        // channel.
        computeLDSAcorr();

        timeAverage = new double[avDataPoints];
        statusAv = new int[avDataPoints];
        channels.allocateAveraged(avDataPoints);

        sizedistributionAv = new float[SMPSbins][avDataPoints];
        highlow = 0;
        // Pulsed channels split even and odd rows; when ucor rises from row 0 to row 1, the odd
        // rows count as high. The check reads the first two rows, so it needs at least two.
        if (channels.isPresent("ucor") && channels.get("ucor").raw[0] < channels.get("ucor").raw[1]) {
            highlow = 1; //when sorting pulse low and high: first measurement low, second high
        }
        // The total average runs over all raw rows, independent of averageOver.
        if (has_realsizedistribution) {
            for (int k = 0; k < SMPSbins; k++) {
                sizedistributionTotalAv[k] = 0;
            }
            for (int r = 0; r < datapoints; r++) {
                for (int k = 0; k < SMPSbins; k++) {
                    sizedistributionTotalAv[k] += sizedistribution[k][r];
                }
            }
            for (int k = 0; k < SMPSbins; k++) {
                sizedistributionTotalAv[k] /= datapoints;
            }
        }

        for (int i = 0; i < avDataPoints; i++) { //average
            int valid = 0, high = 0, low = 0, index;
            channels.startBin();
            for (index = starts[i]; index < starts[i + 1]; index++) {
                if (has_realsizedistribution) {
                    for (int k = 0; k < SMPSbins; k++) {
                        sizedistributionAv[k][i] += sizedistribution[k][index]; //add up all points
                    }
                }
                statusAv[i] |= status[index]; //OR to get all the error info of the bin
                timeAverage[i] += time[index]; //average over times

                channels.accumulate(i, index, index % 2 == highlow);
                valid++;
                if (index % 2 == highlow) high++;
                else low++;
            }
            statusAv[i] &= ~STATUS_SELFTEST; // remove the selftest bit
            // Divides by the number of rows in the bin, as the bin values below are.
            timeAverage[i] /= valid;
            channels.finishPulsedBin(i, high, low);

            if (has_realsizedistribution) {
                for (int k = 0; k < SMPSbins; k++) {
                    sizedistributionAv[k][i] /= valid;
                    if (sizedistributionAv[k][i] > SMPSmaxAv) {
                        SMPSmaxAv = sizedistributionAv[k][i];
                    }
                }
            }
            channels.finishBin(i, valid);
        } //end of forloop counting the averaging steps

        channels.finishAveraging();
    } //end of doaveraging()

    //a computed channel: LDSA divided by the selftest gain
    private void computeLDSAcorr() {
        Channel corr = channels.get("LDSAcorr");
        if (!corr.isPresent()) return;
        float[] ldsa = channels.get("LDSA").raw;
        float[] gain = channels.get("gain").raw;
        corr.raw = new float[ldsa.length];
        if (fileVersion > FILEVERSION_TEM && gain != null) {
            for (int i = 0; i < ldsa.length; i++) {
                corr.raw[i] = ldsa[i] / gain[i];
            }
        }
    }

    /**
     * The window covers rows i to i+179 and slides one row per step: row i-1 leaves, row i+179
     * enters, and selftest rows are neither added nor removed. The output is window[k/10], so a
     * full window of 180 gives its 19th smallest value. The last 180 rows stay 0, and a file of at
     * most 180 rows yields only zeros.
     */
    private void doLowPercentileFilter() {
        // 10th percentile of LDSA in a moving window of 180 points, selftest points left out
        float[] LDSA = channels.get("LDSA").raw;
        int avtime = 3*60;
        float[] lowpercentile = channels.get("lowpercentile").allocate(datapoints);
        // the samples of the window, kept sorted: the percentile is index (size / 10)
        float[] window = new float[avtime];
        int k = 0;
        int i, j;
        for (i = 0; i < datapoints - avtime; i++) {
            if (i == 0) {
                for (j = 0; j < avtime; j++) {
                    if ((status[j] & STATUS_SELFTEST) == 0) {
                        k = insertSorted(window, k, LDSA[j]);
                    }
                }
            } else {
                if ((status[i - 1] & STATUS_SELFTEST) == 0) {
                    k = removeSorted(window, k, LDSA[i - 1]);
                }
                if ((status[i + avtime - 1] & STATUS_SELFTEST) == 0) {
                    k = insertSorted(window, k, LDSA[i + avtime - 1]);
                }
            }
            if (k > 0) {
                lowpercentile[i] = window[k / 10];
            }
        }
    }

    /** Insert v into the ascending first n entries of a, return the new size. */
    private static int insertSorted(float[] a, int n, float v) {
        int p = n;
        while (p > 0 && Float.compare(a[p - 1], v) > 0) p--; // shift right while bigger
        System.arraycopy(a, p, a, p + 1, n - p);
        a[p] = v;
        return n + 1;
    }

    /** Remove one entry with value v from sorted a, return the new size. */
    private static int removeSorted(float[] a, int n, float v) {
        int p = 0;
        while (Float.compare(a[p], v) != 0) p++; // the value must be found
        System.arraycopy(a, p + 1, a, p, n - p - 1);
        return n - 1;
    }

    /**
     * Shows errorMessage only when it is longer than four characters, and copies the same text to
     * the clipboard.
     */
    public void displayWarnings(){
    if (errorMessage!=null && errorMessage.length()>4){
        JOptionPane.showMessageDialog(null, errorMessage, "Alert", JOptionPane.WARNING_MESSAGE);
        setClipboard(errorMessage); //presented warnings have been copied to clipboard
        }
    }


    /**
     * Collects the warning texts that apply to the loaded data and appends them to errorMessage,
     * followed by the point count and a clipboard line that loadReport filters out.
     */
    public void produceWarnings(){
    String message = new String();
        if (!isTEM && channels.isPresent("EM")){
            message = message + warnZero();
        }            
        if (channels.isPresent("ucor") && statusBits != StatusBits.P2 && statusBits != StatusBits.OLS){
            message = message + warnCorona();
        }
        if (channels.isPresent("EM")){ //EM version
            message = message + warnOverrange();
        }
        if (channels.isPresent("depvoltage") && fileVersion != FILEVERSION_TEM){
            message = message + warnDepositionvoltage();
        }
        if (statusBits == StatusBits.P2 || statusBits == StatusBits.OLS) { //valid for OLS and P2
            message = message + warnFileStatus();
        }
        message = message + warnCalibration();                    
        message = message + warnTemperature();
        // flow check only for 1 s data
        if (!isTEM && interval == 1 && channels.isPresent("flow")) {
            message = message + warnFlow();
        }

        // The trailer is added only if at least one check returned text.
        if (message.length()>0){
            message = message + datapoints + " data points total";
            message = message + System.getProperty("line.separator");
            message = message + "This message has been copied to the clipboard";
            errorMessage = errorMessage + message;
        }
    }

    /**
     * Replaces the system clipboard content with the given text.
     */
    public void setClipboard(String str) {
        StringSelection ss = new StringSelection(str);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
    }

    /** The shared skeleton of all warnings: count the affected points, locate them in time,
     *  judge spurious, persistent or episodic, and phrase the recommended action. */
    private String finding(String text, java.util.function.IntPredicate affected, int from, String advice) {
        int rows = datapoints;
        int count = 0, first = -1, last = -1;
        // from skips the first rows; warnFlow passes 10.
        for (int i = Math.max(0, from); i < rows; i++) {
            if (affected.test(i)) {
                if (count++ == 0) first = i;
                last = i;
            }
        }
        if (count == 0) return "";
        String nl = System.getProperty("line.separator");
        // Example: 50 affected points of 100000 give 0.05 %, below 0.1 %, so the finding counts as
        // spurious. 6000 affected points give 6 %, and spread over at least half the recording
        // they count as persistent.
        double share = 100.0 * count / rows;
        StringBuilder m = new StringBuilder(text).append(": ").append(count).append(" of ").append(rows)
                .append(" points (").append(new java.text.DecimalFormat(share < 1 ? "0.##" : "0.#").format(share)).append(" %)");
        // notes without a timeframe to report
        if (text.startsWith("Note")) return m.append(nl).toString();
        // Recording length, measured from the first row to the last.
        double duration = rows > 1 ? time[rows - 1] - time[0] : 0;
        // three points or fewer, or less than 0.1 % of all points, count as spurious
        boolean spurious = count <= 3 || share < 0.1;
        if (spurious) {
            m.append(", spurious - nothing to worry about");
        } else if (share >= 5 && time[last] - time[first] >= 0.5 * duration) {
            m.append(", persistent");
        } else {
            m.append(", episodic, ")
                    .append(clockTime(time[first])).append(" - ").append(clockTime(time[last]));
        }
        m.append(nl);
        if (!spurious && advice != null) m.append("   -> ").append(advice).append(nl);
        return m.toString();
    }

    /** Recording-relative seconds as wall-clock time. */
    private String clockTime(double seconds) {
        Calendar c = convertStartDateToCalendar();
        c.add(Calendar.SECOND, (int) seconds);
        return new SimpleDateFormat("dd.MM. HH:mm").format(c.getTime());
    }

    /** True when the point was taken during a selftest. */
    private boolean selftest(int i) {
        // Status bits count as selftest only for formats newer than FILEVERSION_TEM.
        return fileVersion > FILEVERSION_TEM && (status[i] & STATUS_SELFTEST) != 0;
    }

    /**
     * Each of the 32 status bits becomes its own finding, with text and advice from statusBits; a
     * status of 6, for example, reports bits 1 and 2.
     */
    String warnFileStatus() {
        // with lag_off data of a P2, bits 22 and 23 are ignored up to lag_off values of 20 and 40
        float[] lagOff = statusBits == StatusBits.P2 && channels.isPresent("lag_off")
                ? channels.get("lag_off").raw : null;
        StringBuilder m = new StringBuilder();
        for (int b = 0; b < 32; b++) {
            final int bit = b;
            m.append(finding(statusBits.message(bit) + " (bit " + bit + ")", i -> {
                if (status[i] == 0 || status[i] == -1) return false;    // nothing or no data recorded
                if ((status[i] & 1 << bit) == 0) return false;          // this error not reported
                if (lagOff == null || i >= lagOff.length) return true;
                if (bit == 22 && lagOff[i] <= 20) return false;
                if (bit == 23 && lagOff[i] <= 40) return false;
                return true;
            }, 0, statusBits.advice(bit)));
        }
        return m.toString();
    }

    /**
     * The tolerance is exp((T - 20) / 10) plus ZERO_OFFSET_LIMIT: at 30 degrees that is 2.72 + 10
     * = 12.72, and without temperature data 10 + 10 = 20. FILEVERSION_OLS compares against its
     * standard zero and ignores the first 60 rows.
     */
    String warnZero() {
        float[] EMzero = channels.get("EMzero").raw;
        float[] temperature = channels.get("temperature").raw;
        return finding("Warning: EM zero offset high (temperature? humidity?)", i -> {
            if (selftest(i)) return false;
            // the tolerance grows with temperature
            double tolerance = temperature != null ? Math.exp((temperature[i] - 20.0) / 10.0) : 10;
            if (fileVersion == FILEVERSION_OLS) return i > 60 && Math.abs(EMzero[i] - ZERO_OFFSET_OLS) > tolerance + ZERO_OFFSET_LIMIT;
            return Math.abs(EMzero[i]) > tolerance + ZERO_OFFSET_LIMIT; // zero has to be around 0
        }, 0, "Device likely contaminated, service recommended.");
    }

    /**
     * Pulse high and pulse low errors are separate findings with their own advice.
     */
    String warnCorona() {
        return finding("Warning: pulse high errors", i -> (status[i] & ERROR_PULSE_HIGH) != 0, 0,
                       "Clean the corona wire.")
             + finding("Warning: pulse low errors", i -> (status[i] & ERROR_PULSE_LOW) != 0, 0,
                       "The instrument needs service.");
    }

    /**
     * Usage is counted since the last calibration. Either limit exceeded gives a service
     * recommendation; for example 600000 minutes minus 50000 at calibration is 550000, above
     * 500000. Otherwise a note follows only if the calibration date plus one year (two for P2
     * status bits) lies before the start.
     */
    String warnCalibration() {
        if (LDSAmin <= 0 && minutesOfOperation <= 0) return ""; //no metadata
        String nl = System.getProperty("line.separator");
        long minutes = (long) minutesOfOperation - minutesOfOperationCal;
        long ldsamin = (long) LDSAmin - LDSAminCal;
        String usage = minutes + " min of operation and " + ldsamin
                + " LDSAmin since the last calibration";
        if (minutes <= SERVICE_MINUTES && ldsamin <= SERVICE_LDSAMIN) {
            // note if the calibration is older than one year (two years for P2)
            int years = statusBits == StatusBits.P2 ? 2 : 1;
            Calendar calibrated = calibrationDate();
            if (calibrated != null) {
                calibrated.add(Calendar.YEAR, years);
                if (calibrated.before(convertStartDateToCalendar())) {
                    return "Note: calibration (" + calDate.trim() + ") older than " + years
                            + (years == 1 ? " year" : " years") + ", but only " + usage
                            + ": recalibration probably not necessary" + nl;
                }
            }
            return "";
        }
        return "Service recommended: " + usage + " (limits "
                + SERVICE_MINUTES + " min, " + SERVICE_LDSAMIN + " LDSAmin)" + nl
                + "   -> Send the device for service and recalibration (it also gets the latest firmware)." + nl;
    }

    /** The calibration date of the device, dd.MM.yyyy, as a calendar; null if missing or malformed. */
    private Calendar calibrationDate() {
        try {
            String[] dmy = calDate.trim().split("\\.");
            Calendar c = Calendar.getInstance();
            // clear sets the time of day to 0, so only the date counts.
            c.clear();
            c.set(Integer.parseInt(dmy[2]), Integer.parseInt(dmy[1]) - 1, Integer.parseInt(dmy[0]));
            return c;
        } catch (RuntimeException ex) {
            return null; //missing or malformed date: skip the check rather than warn falsely
        }
    }

    /**
     * With nominal 0.5 and tolerance 0.05, flow counts as low below 0.45 and high above 0.55 (0.6
     * and 0.7 for FILEVERSION_OLS). Rows before the tenth, selftest rows, zero flow and LDSA at or
     * below 10 are ignored.
     */
    String warnFlow() {
        float[] LDSA = channels.get("LDSA").raw;
        float[] flow = channels.get("flow").raw;
        double nominal = fileVersion == FILEVERSION_OLS ? FLOW_NOMINAL_OLS : FLOW_NOMINAL;
        if (flow.length >= 10 && channels.isPresent("LDSA")) { //check if flow implemented
            String advice = "Check whether the inlet is clogged. If not, service is likely necessary.";
            return finding("Warning: flow low (< " + (nominal - FLOW_TOLERANCE) + " l/min)",
                    i -> !selftest(i) && flow[i] != 0
                            && LDSA[i] > FLOWCHECK_LDSA_MIN && flow[i] < nominal - FLOW_TOLERANCE, 10, advice)
                 + finding("Warning: flow high (> " + (nominal + FLOW_TOLERANCE) + " l/min)",
                    i -> !selftest(i) && flow[i] != 0
                            && LDSA[i] > FLOWCHECK_LDSA_MIN && flow[i] > nominal + FLOW_TOLERANCE, 10, advice);
        }
        return "";
    }

    /**
     * The absolute value is used, so large negative readings count too.
     */
    String warnOverrange() {
        float[] EM = channels.get("EM").raw;
        return finding("Warning: electrometer at its maximum (overrange)",
                i -> Math.abs(EM[i]) > EM_OVERRANGE, 0,
                "Readings are too low at such extreme concentrations, which also contaminate the device. Use a diluter if high concentrations are frequent.");
    }

    /**
     * Warn only if the temperature was above the limit; files without a
     * temperature column produce no warning.
     */
    String warnTemperature() {
        float[] temperature = channels.get("temperature").raw;
        if (temperature == null) return "";
        return finding("Warning: temperature above " + (int) TEMPERATURE_HIGH + " \u00b0C",
                i -> temperature[i] > TEMPERATURE_HIGH, 0,
                "The instrument ages prematurely at high temperatures; keep it cooler.");
    }

    /**
     * A reading below 50 V at any row counts.
     */
    String warnDepositionvoltage() {
        float[] depvoltage = channels.get("depvoltage").raw;
        return finding("Error: deposition voltage low (< " + (int) DEPOSITIONVOLTAGE_LOW + " V)",
                i -> depvoltage[i] < DEPOSITIONVOLTAGE_LOW, 0,
                "Deposition high voltage module may be broken; it can be replaced by the customer. Contact Acme Instruments for a replacement.");
    }

    @Override
    public void run() {
        // Runs the whole load on the calling thread; f must be set first.
        ReadDataFile(f);
    }

    /**
     * Takes effect on the current startTimeInSeconds; a later read with setstart sets timeoffset
     * again.
     */
    public void setUseTimeSinceMidnight(boolean useTimeSinceMidnight) {
        this.useTimeSinceMidnight = useTimeSinceMidnight;
        if (useTimeSinceMidnight){
            timeoffset = startTimeInSeconds;
        }else{
            timeoffset = 0;
        }
    }

}
