/*
 * Runs a list service again and streams its result as an .xls download built from a template. The
 * constructor chooses the service and headIn calls add extra head values. export then calls the
 * service at once and returns a page that writes the file only when that page is executed.
 */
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
 * 列表导出为 .xls：列表的服务（请求参数 service，或传入的服务）以列表页面所保存的查询条件（请求参数 exportKey）
 * 及传入的单头值重新执行，其结果按导出模板（资源 excel/{templateId}.properties）的栏位写出。
 * 未传 exportKey 时，此处传入的服务导出其全部记录。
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

    /**
     * Returns this so calls can be chained before export. The values are copied onto the head
     * after the saved conditions have been loaded.
     */
    public ExportExcelQueue headIn(String field, Object value) {
        headIn.setValue(field, value);
        return this;
    }

    /** 发送 .xls；最后一个名称为模板名，其前的名称为其所属的页面 */
    public IPage export(String... names) throws WorkingException {
        // An empty names array has no last element and throws ArrayIndexOutOfBoundsException. For
        // example, ("page", "tpl") uses tpl as the template.
        String templateId = names[names.length - 1];
        String exportKey = form.getRequest().getParameter("exportKey");
        // 传入服务而未保存查询条件时，导出其全部记录
        DataSet dataIn = service != null && exportKey == null ? new DataSet()
                : ServiceSign.exportDataIn(form, exportKey == null ? "" : exportKey);
        // exportDataIn gave no data set for the key, so there is nothing to rerun the service
        // with.
        if (dataIn == null) {
            throw new WorkingException("导出条件已失效，请重新查询后再导出！");
        }
        dataIn.head().copyValues(headIn);
        // With no service passed in, the request's service parameter names the one to call.
        ServiceSign sign = service != null ? service : new ServiceSign(form.getRequest().getParameter("service"));
        ServiceSign result = sign.call(form, dataIn);
        if (result.isFail()) {
            throw new WorkingException(result.message());
        }
        // The service has already run by this point. The response is written only when the
        // returned page executes, with the headers set before the output stream is opened.
        return () -> {
            form.getResponse().setContentType("application/vnd.ms-excel");
            // URLEncoder.encode turns spaces into + and non-ASCII characters into UTF-8 percent
            // escapes; "tpl" gives filename=tpl.xls.
            form.getResponse().setHeader("Content-Disposition",
                    "attachment; filename=" + URLEncoder.encode(templateId, StandardCharsets.UTF_8) + ".xls");
            new ExcelTemplate(templateId).write(result.dataOut(), form.getResponse().getOutputStream());
            return null;
        };
    }
}
