// Stand-in for the summer framework's search form (cn.cerc.ui.ssr.form.VuiForm): a <form method="post"> of
// blocks over one row; what is submitted is kept in the form's buffer and read back on the next visit.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiForm extends UIComponent {
    private final List<FormStringField> blocks = new ArrayList<>();
    private MemoryBuffer buffer;
    private String action = "";
    private DataRow dataRow = new DataRow();
    private boolean strict = true;
    private String submitName = "submit";
    private String submitValue = "search";

    public VuiForm(UIComponent owner) {
        super(owner);
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    /** Strict: a block whose field the row lacks is an error. */
    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    /** The template's id, which is the id of the HTML form. */
    public VuiForm templateId(String templateId) {
        setId(templateId);
        return this;
    }

    /** A user's saved layout of the blocks; this stand-in keeps none, so the blocks stay as added. */
    public VuiForm loadConfig(IForm form) {
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public FormStringField addBlock(FormStringField block) {
        blocks.add(block);
        return block;
    }

    /** With the submit parameter sent, the blocks' fields are read from the request (and buffered), else from the buffer. */
    public void readAll(HttpServletRequest request, String submitName, String submitValue) {
        this.submitName = submitName;
        this.submitValue = submitValue;
        boolean submitted = request.getParameter(submitName) != null;
        for (FormStringField block : blocks)
            for (String field : block.fields()) {
                String value = submitted ? request.getParameter(field) : null;
                if (value != null) {
                    dataRow.setValue(field, value);
                    if (buffer != null)
                        buffer.setValue(field, value);
                } else if (!submitted && buffer != null && buffer.hasValue(field))
                    dataRow.setValue(field, buffer.getValue(field));
            }
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\" id=\"%s\">", HtmlWriter.escape(action), getId());
        for (FormStringField block : blocks) {
            for (String field : block.fields())
                if (strict && !dataRow.exists(field))
                    throw new IllegalStateException("field not found: " + field);
            block.output(html, dataRow, submitName, submitValue);
        }
        html.println("</form>");
    }
}
