/*
 * Collects the parts of a form page and writes them as one HTML document in a fixed order. The
 * head holds stylesheets and scripts. The body holds the header, the account-and-user menu, the
 * toolbar, an optional message, the main content and the footer, then one script block with the
 * added functions ahead of the added code. Header, toolbar and footer are built without an owner
 * and written explicitly by output(); other components join the content container.
 */
package site.obvoro.common.ui.page;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.mvc.AbstractPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/** 表单页面的框架：页头、工具栏、消息、内容、页脚，以及其所指定的脚本与样式 */
public class UIPage extends AbstractPage {
    /**
     * Built with no owner so they stay outside the content container, and output() writes each one
     * in its own place.
     */
    private final UIHeader header = new UIHeader(null);
    private final UIToolbar toolbar = new UIToolbar(null);
    /**
     * The container owned by the page; components taken in by add() or appendContent() are written
     * inside the main element.
     */
    private final UIComponent content = new UIComponent(this);
    private final UIFooter footer = new UIFooter(null);
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private String message = "";

    public UIPage(IForm form) {
        super(form);
    }

    /** 按名称将部件放到页面上：尚未在页面上的部件放入内容 */
    public void add(String name, Object value) {
        // Only a UIComponent with no owner is taken into the content. The name and any other kind
        // of value are ignored, and a component that already has an owner is left where it is.
        if (value instanceof UIComponent component && component.getOwner() == null) {
            content.addComponent(component);
        }
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar(IForm form) {
        return toolbar;
    }

    public UIToolbar getToolBar() {
        return toolbar;
    }

    public UIComponent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    /** 页面消息：文字，转义后写入页面 */
    public UIPage setMessage(String message) {
        // Escaped once here so output() can write the message as it is; setMessageHtml skips this
        // step, so its caller must escape the text.
        this.message = HtmlWriter.escape(message);
        return this;
    }

    /** 含链接的页面消息：原样写入，其中的文字须已转义 */
    public UIPage setMessageHtml(String message) {
        this.message = message;
        return this;
    }

    /** 原样写入内容的 HTML */
    public void appendContent(Consumer<HtmlWriter> writer) {
        // The anonymous component is given content as its owner, so the callback's HTML is written
        // as part of the main content.
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** 查询表单提交时，页面显示等待 */
    public void setSearchWaitingId(String formId) {
        // The listener code goes into the closing script block after the page body, so the form
        // with this id already exists when the code runs.
        addScriptCode(html -> html.println(
                "document.getElementById('%s').addEventListener('submit', function () { document.body.style.cursor = 'wait'; });",
                formId));
    }

    public void addCssFile(String file) {
        cssFiles.add(file);
    }

    /** 页面的脚本函数，写在其脚本代码之前 */
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** 请求中该键的值，并保存于缓存；请求中没有时，取缓存中的值 */
    public String getValue(MemoryBuffer buff, String key) {
        // The request wins: a value present in the request, even "", replaces the buffered one.
        // Only a missing parameter falls back to the buffer, so a page reloaded without the key
        // keeps its last value.
        String value = getRequest().getParameter(key);
        if (value == null) {
            return buff.getString(key);
        }
        buff.setValue(key, value);
        return value;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\"><title>%s</title>", HtmlWriter.escape(header.getPageTitle()));
        for (String file : cssFiles) {
            html.println("<link rel=\"stylesheet\" href=\"/%s\">", HtmlWriter.escape(file));
        }
        // jQuery and ui.js are written before the added script files, so those files can use them.
        html.println("<script src=\"/webjars/jquery/3.7.1/jquery.min.js\"></script>");
        html.println("<script src=\"/js/ui.js\"></script>");
        for (String file : scriptFiles) {
            html.println("<script src=\"/%s\"></script>", HtmlWriter.escape(file));
        }
        html.println("</head><body>");
        header.output(html);
        // 右上角菜单：帐套编号与用户（页面脚本由此读取帐套编号）
        html.println("<div class=\"header-menu\"><span>%s %s</span></div>", getForm().getCorpNo(),
                HtmlWriter.escape(getForm().getSession().getUserName()));
        toolbar.output(html);
        if (!message.isEmpty()) {
            html.println("<div class=\"message\">%s</div>", message);
        }
        html.println("<main>");
        content.output(html);
        html.println("</main>");
        footer.output(html);
        // Functions are written before code so the code can call them; within each list, items
        // keep the order in which they were added.
        html.println("<script>");
        for (Consumer<HtmlWriter> function : scriptFunctions) {
            function.accept(html);
        }
        for (Consumer<HtmlWriter> code : scriptCodes) {
            code.accept(html);
        }
        html.println("</script></body></html>");
    }
}
