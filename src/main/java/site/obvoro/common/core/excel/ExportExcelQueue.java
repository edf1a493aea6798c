package site.obvoro.common.core.excel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ExcelTemplate;
import site.obvoro.common.core.WorkingException;

/**
 * The export of a list to .xls: the list's service (request parameter service, or the one given) runs again on the
 * data in that the list page kept (request parameter exportKey), with the head values given, and its rows are
 * written by the columns of the export template (resource excel/{templateId}.properties). A service given here
 * runs on all its rows when no exportKey is sent.
 */
public class ExportExcelQueue {
    private final IForm form;
    private ServiceSign service;
    private final DataRow headIn = new DataRow();

    public ExportExcelQueue(IForm form) {
        this.form = form;
    }

    public ExportExcelQueue(IForm form, ServiceSign service) {
        this.form = form;
        this.service = service;
    }

    public ExportExcelQueue headIn(String field, Object value) {
        headIn.setValue(field, value);
        return this;
    }

    /** Sends the .xls; the last name is the template's, the ones before it the pages it belongs to. */
    public IPage export(String... names) throws WorkingException {
        String templateId = names[names.length - 1];
        String exportKey = form.getRequest().getParameter("exportKey");
        // a given service without a kept search exports all its rows
        DataSet dataIn = service != null && exportKey == null ? new DataSet()
                : ServiceSign.exportDataIn(form, exportKey == null ? "" : exportKey);
        if (dataIn == null) {
            throw new WorkingException("导出条件已失效，请重新查询后再导出！");
        }
        dataIn.head().copyValues(headIn);
        ServiceSign sign = service != null ? service : new ServiceSign(form.getRequest().getParameter("service"));
        ServiceSign result = sign.call(form, dataIn);
        if (result.isFail()) {
            throw new WorkingException(result.message());
        }
        return () -> {
            form.getResponse().setContentType("application/vnd.ms-excel");
            form.getResponse().setHeader("Content-Disposition",
                    "attachment; filename=" + URLEncoder.encode(templateId, StandardCharsets.UTF_8) + ".xls");
            new ExcelTemplate(templateId).write(result.dataOut(), form.getResponse().getOutputStream());
            return null;
        };
    }
}
