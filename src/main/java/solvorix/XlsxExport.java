package solvorix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The Excel export: one sheet holding what the text export writes (DataExport), a row per line
 * and a cell per tab-separated field; fields the text export writes as numbers are number cells.
 */
final class XlsxExport {

    private XlsxExport() {}

    static void write(solvorixData d, File out) throws IOException {
        StringWriter text = new StringWriter();
        try (BufferedWriter w = new BufferedWriter(text)) {
            DataExport.writeHeader(d, w);
            DataExport.writeData(d, w);
        }
        // DataExport formats numbers in the default locale, so they are read back in it.
        NumberFormat format = NumberFormat.getInstance();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(out)) {
            Sheet sheet = workbook.createSheet("solvorix");
            String[] lines = text.toString().split("\r?\n");
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r);
                String[] fields = lines[r].split("\t");
                for (int c = 0; c < fields.length; c++) {
                    ParsePosition end = new ParsePosition(0);
                    Number n = format.parse(fields[c], end);
                    if (n != null && end.getIndex() == fields[c].length() && Double.isFinite(n.doubleValue())) {
                        row.createCell(c).setCellValue(n.doubleValue());
                    } else {
                        row.createCell(c).setCellValue(fields[c]);
                    }
                }
            }
            workbook.write(os);
        }
    }
}
