/*
 * Checks that the workbook XlsxExport.write makes for a recalculated data set matches, row by row
 * and cell by cell, the tab-separated text that WriteHeader and WriteData write for the same
 * object. The test exports the same state twice, once as text and once as xlsx. It then splits
 * each text line on tabs and compares each field with the cell at the same row and column of the
 * first sheet.
 */
package solvorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File > Save with the Excel filter. */
class XlsxExportTest {

    /**
     * JUnit gives each test a fresh directory, and both the input file and the workbook are
     * written there.
     */
    @TempDir
    File dir;

    @Test
    void workbookHoldsTheRowsOfTheTextExportWithNumberCells() throws Exception {
        solvorixData d = TestData.read(TestData.p2(dir, "a.txt", "8300", "16.12.2026 10:00:00", 120));
        d.exportUnits = true;
        d.exportAuxiliaryData = true;
        d.averageOver = 10;
        d.recalculate();
        StringWriter text = new StringWriter();
        // Closing the BufferedWriter flushes it into the StringWriter, so the text is complete
        // before it is split.
        try (BufferedWriter w = new BufferedWriter(text)) {
            d.WriteHeader(w);
            d.WriteData(w);
        }
        File xlsx = new File(dir, "a_output.xlsx");
        XlsxExport.write(d, xlsx);

        List<String> lines = text.toString().lines().toList();
        try (XSSFWorkbook book = new XSSFWorkbook(xlsx)) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so adding one gives the row count.
            assertEquals(lines.size(), sheet.getLastRowNum() + 1);
            // The expected count is 5 + 2 + 12 = 19 lines.
            assertEquals(5 + 2 + 12, lines.size()); // header block, column and unit rows, 12 averages
            for (int r = 0; r < lines.size(); r++) {
                // "".split("\t") gives one empty field, so empty lines are mapped to no fields and
                // their row is never read.
                String[] fields = lines.get(r).isEmpty() ? new String[0] : lines.get(r).split("\t");
                Row row = sheet.getRow(r);
                for (int c = 0; c < fields.length; c++) {
                    Cell cell = row.getCell(c);
                    if (r >= 7) { // the data rows hold numbers only
                        assertEquals(CellType.NUMERIC, cell.getCellType());
                        // The text field is parsed with the default locale's number format and
                        // compared within 1e-9.
                        assertEquals(NumberFormat.getInstance().parse(fields[c]).doubleValue(),
                                cell.getNumericCellValue(), 1e-9);
                    } else {
                        // Header cells stored as numbers are formatted back with the same default
                        // format before comparing.
                        assertEquals(fields[c], cell.getCellType() == CellType.NUMERIC
                                ? NumberFormat.getInstance().format(cell.getNumericCellValue())
                                : cell.getStringCellValue());
                    }
                }
            }
            // Spot checks: row 5 holds the column names, row 6 the units, and row 7 the first
            // average.
            assertEquals("Time", sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals("LDSA", sheet.getRow(5).getCell(1).getStringCellValue());
            assertEquals("um^2/cm^3", sheet.getRow(6).getCell(1).getStringCellValue());
            assertEquals(24.5, sheet.getRow(7).getCell(1).getNumericCellValue(), 1e-9);
        }
    }
}
