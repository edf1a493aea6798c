// Part of the Excel stand-in (cn.cerc.mis.excel): a sheet's columns, the resource excel/{templateId}.properties,
// one line a column in order: title=Field_ (or title=Field_:required, a cell that may not be empty); and the .xls
// written from a record set by those columns (jxl).
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelTemplate {
    /** title to field, in order */
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final Map<String, Boolean> required = new LinkedHashMap<>();

    public ExcelTemplate(String templateId) {
        Properties lines = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                String[] def = ((String) value).split(":");
                columns.put((String) key, def[0]);
                required.put((String) key, def.length > 1 && "required".equals(def[1]));
                return null;
            }
        };
        String name = "/excel/" + templateId + ".properties";
        try (InputStream in = ExcelTemplate.class.getResourceAsStream(name)) {
            lines.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("no template " + name, e);
        }
    }

    public Map<String, String> columns() {
        return columns;
    }

    public boolean isRequired(String title) {
        return required.getOrDefault(title, false);
    }

    /** Writes the titles, then a line for each record. */
    public void write(DataSet dataSet, OutputStream out) throws IOException {
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("Sheet1", 0);
        try {
            int col = 0;
            for (String title : columns.keySet())
                sheet.addCell(new Label(col++, 0, title));
            int row = 1;
            for (DataRow record : dataSet.records()) {
                col = 0;
                for (String field : columns.values())
                    sheet.addCell(new Label(col++, row, dataSet.fields(field).getText(record)));
                row++;
            }
            book.write();
            book.close();
        } catch (WriteException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
