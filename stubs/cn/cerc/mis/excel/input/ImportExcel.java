// Stand-in for the summer framework's Excel import (cn.cerc.mis.excel.input.ImportExcel): the multipart request
// read as a record set (its form fields the head, a record for each .xls file sent), each file read into records
// by the columns of the template, and the template (or a record set) written back as an .xls download.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String templateId;
    private DataSet dataSet = new DataSet();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Reads the request: its form fields into the head, each file sent into a record (FileName_, the file). */
    public void init() throws IOException {
        dataSet = new DataSet();
        if (!ServletFileUpload.isMultipartContent(request))
            return;
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        try {
            for (FileItem item : upload.parseRequest(request)) {
                if (item.isFormField())
                    dataSet.head().setValue(item.getFieldName(), new String(item.get(), StandardCharsets.UTF_8));
                else if (item.getSize() > 0)
                    dataSet.append().setValue("FileName_", item.getName()).setValue("_file_", item);
            }
        } catch (FileUploadException e) {
            throw new IOException(e.getMessage(), e);
        }
        dataSet.first();
    }

    /** The records of the file's first sheet: its first line names the columns, by the template's titles. */
    public DataSet readFileData(DataRow fileRow) throws IOException, BiffException, ColumnValidateException {
        ExcelTemplate template = new ExcelTemplate(templateId);
        DataSet result = new DataSet();
        try (InputStream in = ((FileItem) fileRow.getValue("_file_")).getInputStream()) {
            Workbook book = Workbook.getWorkbook(in);
            Sheet sheet = book.getSheet(0);
            Map<Integer, String> titles = new HashMap<>();
            for (int col = 0; col < sheet.getColumns(); col++) {
                String title = sheet.getCell(col, 0).getContents().trim();
                if (template.columns().containsKey(title))
                    titles.put(col, title);
            }
            for (String title : template.columns().keySet())
                if (template.isRequired(title) && !titles.containsValue(title))
                    throw new ColumnValidateException(0, sheet.getColumns(), "缺少栏位：" + title);
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                if (cells.length == 0 || java.util.Arrays.stream(cells).allMatch(c -> c.getContents().isBlank()))
                    continue;
                result.append();
                for (Map.Entry<Integer, String> e : titles.entrySet()) {
                    String value = e.getKey() < cells.length ? cells[e.getKey()].getContents() : "";
                    if (template.isRequired(e.getValue()) && value.isBlank())
                        throw new ColumnValidateException(row, e.getKey(), e.getValue() + "不允许为空");
                    result.setValue(template.columns().get(e.getValue()), value);
                }
            }
            book.close();
        }
        result.first();
        return result;
    }

    /** Sends the template as an .xls: its titles, and a line for each record of the record set. */
    public void exportTemplate() throws IOException {
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition",
                "attachment; filename=" + URLEncoder.encode(templateId, StandardCharsets.UTF_8) + ".xls");
        new ExcelTemplate(templateId).write(dataSet, response.getOutputStream());
    }
}
