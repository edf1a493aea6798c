package site.obvoro.common.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/** The whole page of a form: header, toolbar, message, content, footer, and the scripts that it names. */
public class UICustomPage extends UIComponent implements IPage {
    private final IForm form;
    private final UIHeader header = new UIHeader(null);
    private final UIToolbar toolbar = new UIToolbar(null);
    private final UIComponent content = new UIComponent(this);
    private final UIFooter footer = new UIFooter(null);
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private String message = "";

    public UICustomPage(IForm form) {
        super(null);
        this.form = form;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar(IForm form) {
        return toolbar;
    }

    public UIComponent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    /** A script function of the page, written before its script code. */
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
    }

    /** A vertical form in the content. */
    public UIFormVertical createForm() {
        return new UIFormVertical(content);
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** The request's value of the key, kept in the buffer; without it, the buffer's value. */
    public String getValue(MemoryBuffer buff, String key) {
        String value = getRequest().getParameter(key);
        if (value == null)
            return buff.getString(key);
        buff.setValue(key, value);
        return value;
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\"><title>%s</title>", HtmlWriter.escape(header.getPageTitle()));
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"/%s\">", HtmlWriter.escape(file));
        html.println("<script src=\"/js/ui.js\"></script>");
        for (String file : scriptFiles)
            html.println("<script src=\"/%s\"></script>", HtmlWriter.escape(file));
        html.println("</head><body>");
        header.output(html);
        toolbar.output(html);
        if (!message.isEmpty())
            html.println("<div class=\"message\">%s</div>", HtmlWriter.escape(message));
        html.println("<main>");
        content.output(html);
        html.println("</main>");
        footer.output(html);
        html.println("<script>");
        for (Consumer<HtmlWriter> function : scriptFunctions)
            function.accept(html);
        for (Consumer<HtmlWriter> code : scriptCodes)
            code.accept(html);
        html.println("</script></body></html>");
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("text/html;charset=utf-8");
        form.getResponse().getWriter().print(toString());
        return null;
    }
}
