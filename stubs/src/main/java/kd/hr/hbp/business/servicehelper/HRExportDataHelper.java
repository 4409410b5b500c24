/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.hr.hbp.business.servicehelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes an .xlsx (one header row, one row per data map) to the export folder and returns its download URL. */
public class HRExportDataHelper {
    public static File exportDir() {
        return new File(System.getProperty("export.dir", System.getProperty("java.io.tmpdir") + "/pbs-export"));
    }

    public static String getExportExcelUrl(String excelName, List<Map<String, Object>> dataList,
            List<HRExportHeadObject> headList) throws IOException {
        File dir = exportDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String fileName = UUID.randomUUID() + "_" + (excelName == null ? "export" : excelName) + ".xlsx";
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            Sheet sheet = workbook.createSheet();
            Row head = sheet.createRow(0);
            for (int c = 0; c < headList.size(); c++) {
                head.createCell(c).setCellValue(headList.get(c).getFieldName());
            }
            for (int r = 0; dataList != null && r < dataList.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < headList.size(); c++) {
                    Object v = dataList.get(r).get(headList.get(c).getFieldKey());
                    row.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            workbook.write(out);
        }
        return System.getProperty("download.server.url", "http://localhost:8080/download/") + fileName;
    }
}
