/*
 * Writes a file's header and data through solvorixData into memory and checks the exported lines:
 * bracketed header lines, the column line at index 5, an optional units line, then one
 * tab-separated line per average.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The text export of File > Save and its options. */
class DataExportTest {

    @TempDir
    File dir;

    /**
     * Closing the writer flushes it before the text is read; splitting on an optional carriage
     * return copes with whichever line separator newLine writes.
     */
    private static String[] export(solvorixData d) throws Exception {
        StringWriter text = new StringWriter();
        try (BufferedWriter w = new BufferedWriter(text)) {
            d.WriteHeader(w);
            d.WriteData(w);
        }
        return text.toString().split("\r?\n");
    }

    @Test
    void writesHeaderColumnsAndOneRowPerAverage() throws Exception {
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 60));
        d.averageOver = 10;
        d.recalculate();
        String[] lines = export(d);
        assertEquals("[Data recorded with solvorix 8300 running firmware 340]", lines[1]);
        assertEquals("[File start date: 16.12.2026]", lines[2]);
        assertEquals("[File start time: 10:00:00]", lines[3]);
        assertEquals("Time\tLDSA\tnumber\tdiameter\tsurface\tmass\t", lines[5]);
        assertEquals(6 + 6, lines.length);
        // rows 0-9: time 4.5 s, LDSA 20..29, number 5000..5009
        assertTrue(lines[6].startsWith("4.5\t24.5\t5004\t40\t"), lines[6]);
    }

    @Test
    void optionsAddTimeStampAuxiliaryColumnsUnitsAndTimeSinceMidnight() throws Exception {
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 60));
        // The export options are set on the file directly; time since midnight goes through its
        // setter.
        d.exportTimeStamp = true;
        d.exportAuxiliaryData = true;
        d.exportUnits = true;
        d.setUseTimeSinceMidnight(true);
        String[] lines = export(d);
        String[] columns = lines[5].split("\t");
        assertEquals("TimeStamp", columns[0]);
        assertEquals("Time", columns[1]);
        assertEquals(String.join(",", "TimeStamp", "Time", "LDSA", "number", "diameter", "surface", "mass",
                "T", "RH", "flow", "error", "partialPressure", "dewpoint", "lowpercentile"), String.join(",", columns));
        assertTrue(lines[6].startsWith("DD.MM.YYYY\ts\tum^2/cm^3\t"), lines[6]);
        String[] first = lines[7].split("\t");
        assertEquals(d.constructTimeStamp(0), first[0]);
        assertEquals("36000", first[1]); // 10:00:00 is 36000 s after midnight
        // Field 7 is the T column in the column list checked above.
        assertEquals("22", first[7]);
        assertEquals("0", first[10]);
    }
}
