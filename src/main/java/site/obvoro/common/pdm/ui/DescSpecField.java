/*
 * Renders each row as the escaped name and spec on one line, with the codeField value, which the
 * base class also binds, on the next.
 */
package site.obvoro.common.pdm.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 商品栏：品名与规格（Desc_、Spec_），附商品代码 */
public class DescSpecField extends AbstractField {

    public DescSpecField(UIComponent owner, String name, String codeField) {
        super(owner, name, codeField);
        createText((row, html) -> html.print("%s %s<br>%s", HtmlWriter.escape(row.getString("Desc_")),
                HtmlWriter.escape(row.getString("Spec_")), HtmlWriter.escape(row.getString(codeField))));
    }
}
