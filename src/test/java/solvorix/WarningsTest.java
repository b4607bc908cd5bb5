/*
 * Writes 600-row Solvorix 2 files with chosen columns, header lines and values, reads them and
 * checks the text of errorMessage. The tests cover temperature, flow, zero offset, status bits and
 * calibration age and usage. Findings give counts, percentages, a classification and a "->" advice
 * line, and an empty string means that no warning is given.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The warnings produced when a file is opened. */
class WarningsTest {

    @TempDir
    File dir;

    /**
     * Every call writes 600 rows to the same w.txt, overwriting the previous file.
     */
    private String warnings(String header, String columns, IntFunction<String> row) throws Exception {
        return TestData.read(TestData.write(dir, "w.txt", header, columns, 600, row)).errorMessage;
    }

    private String warnings(String columns, IntFunction<String> row) throws Exception {
        return warnings(TestData.p2Header("8300", "16.12.2026 10:00:00"), columns, row);
    }

    @Test
    void temperatureFindingsAreEpisodicPersistentOrSpurious() throws Exception {
        // Rows 100 to 199 at 45 °C make 100 of 600 = 16.7 %; at 1 s a row that is 10:01:40 to
        // 10:03:19, shown by the minute as 10:01 - 10:03.
        String episodic = warnings("time\tLDSA\tT", i -> i + "\t20\t" + (i >= 100 && i < 200 ? 45 : 22));
        assertTrue(episodic.startsWith("Warning: temperature above 40 \u00b0C: 100 of 600 points (16.7 %), "
                + "episodic, 16.12. 10:01 - 16.12. 10:03" + System.lineSeparator()
                + "   -> The instrument ages prematurely"), episodic);
        assertTrue(episodic.contains("600 data points total"));

        String persistent = warnings("time\tLDSA\tT", i -> i + "\t20\t45");
        assertTrue(persistent.contains("600 of 600 points (100 %), persistent"), persistent);

        // Only rows 7 and 8 are hot: 2 / 600 = 0.33 %, classed as spurious and given no advice
        // line.
        String spurious = warnings("time\tLDSA\tT", i -> i + "\t20\t" + (i == 7 || i == 8 ? 45 : 22));
        assertTrue(spurious.contains("2 of 600 points (0.33 %), spurious - nothing to worry about"), spurious);
        assertFalse(spurious.contains("->"));

        assertEquals("", warnings("time\tLDSA\tT", i -> i + "\t20\t22"));
    }

    @Test
    void flowIsCheckedWithParticlesPresentOnOneSecondData() throws Exception {
        // the first 10 rows and rows with LDSA up to 10 are not judged
        String low = warnings("time\tLDSA\tflow", i -> i + "\t" + (i < 300 ? 20 : 5) + "\t0.40");
        // Rows 10 to 299 are judged and low: 300 - 10 = 290.
        assertTrue(low.startsWith("Warning: flow low (< 0.45 l/min): 290 of 600 points"), low);
        String high = warnings("time\tLDSA\tflow", i -> i + "\t20\t" + (i % 2 == 0 ? "0.60" : "0.50"));
        // There are 300 even rows at 0.60, minus the five even rows 0, 2, 4, 6 and 8 among the
        // first ten: 295.
        assertTrue(high.startsWith("Warning: flow high (> 0.55 l/min): 295 of 600 points"), high);
        // With time 2i the rows are 2 s apart, so the flow check does not apply and nothing is
        // reported.
        assertEquals("", warnings("time\tLDSA\tflow", i -> 2 * i + "\t20\t0.40"));
    }

    @Test
    void zeroOffsetToleranceGrowsWithTemperature() throws Exception {
        // 20 degC allow 11 mV, 50 degC allow 30 mV
        String zero = warnings("time\tLDSA\tT\tEM", i -> i + "\t20\t" + (i < 300 ? "20\t50" : "50\t25"));
        // The first 300 rows have 50 mV at 20 °C, above 11 mV; the rest have 25 mV at 50 °C,
        // within 30 mV, so only 300 points count.
        assertTrue(zero.startsWith("Warning: EM zero offset high (temperature? humidity?): 300 of 600 points"), zero);
        assertTrue(zero.contains("-> Device likely contaminated"));
    }

    @Test
    void statusBitsAreNamedWithTheirAdvice() throws Exception {
        // Bit 10 is set in rows 0 to 99 and bit 22 in every row; lag_off is 15 for the first 300
        // rows and 30 after.
        String status = warnings("time\tLDSA\terror\tlag_off",
                i -> i + "\t20\t" + ((i < 100 ? 1 << 10 : 0) | 1 << 22) + "\t" + (i < 300 ? 15 : 30));
        assertTrue(status.contains(StatusBits.P2.message(10) + " (bit 10): 100 of 600 points"), status);
        assertTrue(status.contains("-> " + StatusBits.P2.advice(10)));
        // pulse delay off up to 20 cs is not reported
        assertTrue(status.contains(StatusBits.P2.message(22) + " (bit 22): 300 of 600 points"), status);
    }

    @Test
    void calibrationAgeAndUsageSinceTheLastCalibration() throws Exception {
        String header = TestData.p2Header("8300", "16.12.2026 10:00:00");
        IntFunction<String> clean = i -> i + "\t20";
        String service = warnings(header + "\nstatistics 1000 LDSAmin 0 620000 min 100000 minCal", "time\tLDSA", clean);
        // 620000 min of operation minus 100000 min at the last calibration gives the 520000 min
        // above the 500000 limit.
        assertTrue(service.startsWith("Service recommended: 520000 min of operation and 1000 LDSAmin since the "
                + "last calibration (limits 500000 min, 10000000 LDSAmin)"), service);

        String old = header + "\nCalibration: 1.2345 01.01.2020\nstatistics 100 LDSAmin 0 1000 min 500 minCal";
        // 1000 - 500 = 500 min since the calibration, well under the limit, so an old calibration
        // gives only a note.
        assertTrue(warnings(old, "time\tLDSA", clean).startsWith("Note: calibration (01.01.2020) older than 2 years, "
                + "but only 500 min of operation and 100 LDSAmin since the last calibration"));
        String recent = header + "\nCalibration: 1.2345 01.06.2025\nstatistics 100 LDSAmin 0 1000 min 500 minCal";
        // A newer calibration with the same low usage gives no message at all.
        assertEquals("", warnings(recent, "time\tLDSA", clean));
    }
}
