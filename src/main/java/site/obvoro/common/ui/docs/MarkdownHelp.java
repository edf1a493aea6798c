/*
 * Loads a UTF-8 text resource from the classpath under /docs/ and renders it as a help section,
 * with one paragraph per non-blank line and a heading for each line that starts with '# '.
 */
package site.obvoro.common.ui.docs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** 工具栏的帮助区段，取自 markdown 资源（docs/...）：每行一段，以 "# " 开头的行为标题 */
public class MarkdownHelp extends UIComponent {
    private String text = "";

    public MarkdownHelp(UIComponent owner) {
        super(owner);
    }

    public MarkdownHelp loadResourceFile(IForm form, String fileName) {
        try (InputStream in = MarkdownHelp.class.getResourceAsStream("/docs/" + fileName)) {
            // A missing resource gives empty text, so the output is just an empty section.
            text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"help\">");
        for (String line : text.split("\n")) {
            if (line.startsWith("# ")) {
                // substring(2) drops the '# ' marker, so '# Usage' becomes the heading Usage.
                html.print("<h4>%s</h4>", HtmlWriter.escape(line.substring(2)));
            } else if (!line.isBlank()) {
                // A leading '- ' or '* ' list marker is removed, so '- Save first' becomes the
                // paragraph 'Save first'.
                html.print("<p>%s</p>", HtmlWriter.escape(line.replaceFirst("^[-*] ", "")));
            }
        }
        html.println("</section>");
    }
}
