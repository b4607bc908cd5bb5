/*
 * Checks how solvorixData rebuilds its averages after averageOver, alignAverages or clockOffset
 * change and recalculate runs, and how PlotData reads the values of a view over a time range.
 * Unless a test writes its own columns, the generated LDSA holds 20 + row % 10 at one row per
 * second.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Averaging of a loaded file and the plot views that read the averages. */
class AveragingTest {

    @TempDir
    File dir;

    @Test
    void averagesOverTheChosenIntervalAndKeepTheStatusOfEachRow() throws Exception {
        // Row 15 alone sets bit 10 of the error column; it falls in the second 10 s average, so
        // statusAv[1] carries the bit while the third stays 0. Averages of 10 rows give 60 points,
        // the first time being the mean of 0 to 9, 4.5, and the last LDSA the mean of 20 to 29,
        // 24.5; 60 s averages give 10 points, the first at 29.5.
        solvorixData d = TestData.read(TestData.write(dir, "a.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\terror", 600, i -> i + "\t" + (20 + i % 10) + "\t" + (i == 15 ? 1 << 10 : 0)));
        assertEquals(600, d.averagedPoints()); // 1 s as read
        d.averageOver = 10;
        // The new interval takes effect through recalculate.
        d.recalculate();
        assertEquals(60, d.averagedPoints());
        assertEquals(4.5, d.timeAverage[0]);
        assertEquals(24.5, d.channels.get("LDSA").avg[59], 1e-6);
        assertEquals(1 << 10, d.statusAv[1]);
        assertEquals(0, d.statusAv[2]);
        d.averageOver = 60;
        d.recalculate();
        assertEquals(10, d.averagedPoints());
        assertEquals(29.5, d.timeAverage[0]);
    }

    @Test
    void alignedAveragesEndOnWholeIntervalsOfTheCorrectedClock() throws Exception {
        // The file starts five seconds past a whole ten seconds. Unaligned, the second average
        // starts at row 10; aligned, the first takes only rows 0 to 4 (mean time 2) so later ones
        // start on whole 10 s, giving 1 + 9 + 1 = 11 averages for 100 rows, the last holding rows
        // 95 to 99. A clock offset of 3 s puts the corrected start 8 s past, so the boundary comes
        // after two rows.
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:05", 100));
        d.averageOver = 10;
        d.recalculate();
        assertEquals(10, d.rowOf(1)); // from the first row
        d.alignAverages = true;
        d.recalculate();
        assertEquals(5, d.rowOf(1)); // 10:00:05 to 10:00:09, then from 10:00:10
        assertEquals(2, d.timeAverage[0]);
        assertEquals(11, d.averagedPoints());
        d.clockOffset = 3;
        d.recalculate();
        assertEquals(2, d.rowOf(1)); // the clock reads 10:00:08
    }

    @Test
    void pulsedChannelsAverageTheirHighAndLowPhase() throws Exception {
        // ucor alternates 1000 and 2000 by row; averaging the UCOR view returns the high phase
        // first, the low phase second, and NaN in the third entry for this file.
        solvorixData d = TestData.read(TestData.write(dir, "a.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\tucor", 100, i -> i + "\t20\t" + (i % 2 == 0 ? 1000 : 2000)));
        d.averageOver = 10;
        d.recalculate();
        double[] hiLo = PlotData.averageInRange(d, solvorixView.UCOR, false, false, 0, 100);
        assertEquals(2000, hiLo[0], 1e-6);
        assertEquals(1000, hiLo[1], 1e-6);
        assertTrue(Double.isNaN(hiLo[2]));
    }

    @Test
    void averageInRangeTakesBothBoundsAndGivesNaNForAnEmptyRange() throws Exception {
        // Both bounds count: seconds 100 to 109 hold LDSA 20 to 29 (mean 24.5), a one-second range
        // gives that row's 20, and a range past the data gives NaN.
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 600));
        assertEquals(24.5, PlotData.averageInRange(d, solvorixView.LDSA, false, false, 100, 109)[0], 1e-6);
        assertEquals(20, PlotData.averageInRange(d, solvorixView.LDSA, false, false, 100, 100)[0], 1e-6);
        assertTrue(Double.isNaN(PlotData.averageInRange(d, solvorixView.LDSA, false, false, 700, 800)[0]));
    }

    @Test
    void viewsComputeTheirValues() throws Exception {
        // Every row holds the same P, so any range of the height view gives the same value.
        solvorixData p = TestData.read(TestData.write(dir, "p.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\tP", 10, i -> i + "\t20\t90000"));
        // pressure in Pa is read as mbar; height from the barometric formula
        assertEquals(900, p.channels.get("pressure").raw[0], 1e-3);
        assertEquals(939, PlotData.averageInRange(p, solvorixView.HEIGHT, false, false, 0, 10)[0], 1);

        // with the gain conversion, LDSA is shown divided by the selftest gain
        solvorixData pcb = TestData.read(TestData.sample("pcb24.txt"));
        // Row 200 of the sample holds LDSA 20 as measured; passing true as the fourth argument, or
        // using the LDSACORR view, divides it by the selftest gain to give 8.
        assertEquals(20, PlotData.averageInRange(pcb, solvorixView.LDSA, false, false, 200, 200)[0], 1e-6);
        assertEquals(8, PlotData.averageInRange(pcb, solvorixView.LDSA, false, true, 200, 200)[0], 1e-6);
        assertEquals(8, PlotData.averageInRange(pcb, solvorixView.LDSACORR, false, false, 200, 200)[0], 1e-6);

        // rows every 0.5 s in the I2 view: each of the four phases gets points
        solvorixData fast = TestData.read(TestData.write(dir, "f.txt", TestData.p2Header("8300", "16.12.2026 10:00:00"),
                "time\tLDSA\tI2\tQ2", 120, i -> i * 0.5 + "\t20\t" + (100 + i % 4) + "\t50"));
        // With rows 0.5 s apart and I2 cycling through 100 to 103, the callback counts the points
        // handed to each of the four series; every one must get some.
        int[] points = new int[4];
        PlotData.collect(fast, solvorixView.I2, false, false, (series, t, v) -> points[series]++);
        for (int phase = 0; phase < 4; phase++) {
            assertTrue(points[phase] > 0, "phase " + phase);
        }
    }
}
