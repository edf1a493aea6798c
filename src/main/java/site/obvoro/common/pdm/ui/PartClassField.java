/*
 * Shows a part's three class levels joined by ->, skipping empty ones. For example, A, empty, C
 * gives A->C, and three empty levels give nothing.
 */
package site.obvoro.common.pdm.ui;

import java.util.stream.Stream;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 商品的类别：其各级类别（Class1_、Class2_、Class3_）显示为 大类->中类->系列 */
public class PartClassField extends AbstractField {

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        // Escaping happens after the join, so the > in each arrow is escaped as well.
        createText((row, html) -> html.print(HtmlWriter.escape(String.join("->", Stream.of("Class1_", "Class2_", "Class3_")
                .map(row::getString).filter(value -> !value.isEmpty()).toList()))));
    }
}
