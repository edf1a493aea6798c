/*
 * An option field whose choices are an enum's constants, keyed by ordinal and showing the name.
 * For example, A, B gives key 0 showing A and key 1 showing B.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;

/** 在枚举的名称中选择，按序号 */
public class MyOptionField extends OptionField {

    public MyOptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field);
        setWidth(width);
    }

    public MyOptionField copyValues(Enum<?>[] values) {
        for (Enum<?> value : values) {
            put(String.valueOf(value.ordinal()), value.name());
        }
        return this;
    }
}
