// Stand-in for the summer framework's form (cn.cerc.ui.ssr.form.VuiForm): a <form method="post"> of blocks over one
// row; what is submitted is kept in the form's buffer and read back on the next visit. A form made for a page
// (class and id) takes its blocks from that page's template, the resource vui/{Class}.{id}.properties, one line a
// block: title=Field_ (a text input), title=Field_:select (a choice among the options that onGetHtml gives),
// title=Field_:checkbox, or title=Field_:hidden (always in the form); addColumn shows the blocks of those titles,
// in that order.
package cn.cerc.ui.ssr.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiForm extends UIComponent {
    private final List<FormStringField> blocks = new ArrayList<>();
    private final Map<String, FormStringField> template = new LinkedHashMap<>();
    private final Map<String, Consumer<FormStringField>> onGetHtml = new HashMap<>();
    private MemoryBuffer buffer;
    private String action = "";
    private DataRow dataRow = new DataRow();
    private boolean strict = true;
    private String submitName = "submit";
    private String submitValue = "search";

    public VuiForm(UIComponent owner) {
        super(owner);
    }

    public VuiForm(UIComponent owner, Class<?> pageClass, String id) {
        super(owner);
        setId(id);
        Properties lines = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                String[] def = ((String) value).split(":");
                FormStringField.Kind kind = def.length < 2 ? FormStringField.Kind.INPUT
                        : FormStringField.Kind.valueOf(def[1].toUpperCase());
                FormStringField block = new FormStringField((String) key, kind, def[0]);
                template.put((String) key, block);
                if (kind == FormStringField.Kind.HIDDEN)
                    blocks.add(block);
                return null;
            }
        };
        String name = String.format("/vui/%s.%s.properties", pageClass.getSimpleName(), id);
        try (InputStream in = VuiForm.class.getResourceAsStream(name)) {
            lines.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("no template " + name, e);
        }
    }

    /** Shows the template's blocks of these titles. */
    public VuiForm addColumn(String... titles) {
        for (String title : titles)
            if (template.containsKey(title) && !blocks.contains(template.get(title)))
                blocks.add(template.get(title));
        return this;
    }

    /** The template's block of that title. */
    public Optional<FormStringField> getBlock(String title) {
        return Optional.ofNullable(template.get(title));
    }

    /** Fills the block of that title (its options) when the form is written. */
    public VuiForm onGetHtml(String title, Consumer<FormStringField> action) {
        onGetHtml.put(title, action);
        return this;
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

    /** With the submit parameter sent, the blocks' fields are read from the request; answers whether it was sent. */
    public boolean readAll(HttpServletRequest request, String submitName) {
        readAll(request, submitName, submitValue);
        return request.getParameter(submitName) != null;
    }

    /** With the submit parameter sent, the blocks' fields are read from the request (and buffered), else from the buffer. */
    public void readAll(HttpServletRequest request, String submitName, String submitValue) {
        this.submitName = submitName;
        this.submitValue = submitValue;
        boolean submitted = request.getParameter(submitName) != null;
        for (FormStringField block : blocks)
            for (String field : block.fields()) {
                String value = submitted ? request.getParameter(field) : null;
                if (submitted && block.kind() == FormStringField.Kind.CHECKBOX)
                    value = String.valueOf(value != null);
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
            if (onGetHtml.containsKey(block.title()))
                onGetHtml.get(block.title()).accept(block);
            for (String field : block.fields())
                if (strict && !dataRow.exists(field))
                    throw new IllegalStateException("field not found: " + field);
            block.output(html, dataRow, submitName, submitValue);
        }
        html.println("</form>");
    }
}
