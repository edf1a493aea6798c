package site.obvoro.common.pdm.ui;

import java.util.stream.Stream;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A product's category: its classes (Class1_, Class2_, Class3_) as 大类->中类->系列. */
public class PartClassField extends AbstractField {

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        createText((row, html) -> html.print(HtmlWriter.escape(String.join("->", Stream.of("Class1_", "Class2_", "Class3_")
                .map(row::getString).filter(value -> !value.isEmpty()).toList()))));
    }
}
