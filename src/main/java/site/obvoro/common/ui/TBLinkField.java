/*
 * Renders a document number as a link whose page name is built from its first two letters.
 */
package site.obvoro.common.ui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 单据编号，链接到其单据页面（TFrmTran{TB}.modify，TB 为单号开头的两个字母） */
public class TBLinkField extends AbstractField {

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        createText((row, html) -> {
            String tbNo = row.getString(field);
            // Numbers of two characters or fewer, including empty ones, print nothing.
            if (tbNo.length() > 2) {
                // The number is URL-encoded for the query string and then HTML-escaped. For
                // example, AB001 links to TFrmTranAB.modify with tbNo AB001.
                html.print("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", HtmlWriter.escape(tbNo.substring(0, 2)),
                        HtmlWriter.escape(URLEncoder.encode(tbNo, StandardCharsets.UTF_8)),
                        HtmlWriter.escape(tbNo));
            }
        });
    }
}
