/*
 * Freight payment mode option. Both methods use the same ordered MODES table: one turns a stored
 * code into its label, the other builds a selection field offering every code.
 */
package site.obvoro.common.crm.option;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.fields.OptionField;
import site.obvoro.common.ui.parts.UIFormVertical;

/** 货主参数 FreightPayMode：运费付款方式（0 现付，1 到付，2 月结） */
@Component
public class FreightPayMode implements IObjOption {
    /**
     * A LinkedHashMap keeps insertion order, so the form offers 0, 1 and 2 in that order.
     */
    private static final Map<String, String> MODES = new LinkedHashMap<>();

    static {
        MODES.put("0", "现付");
        MODES.put("1", "到付");
        MODES.put("2", "月结");
    }

    @Override
    public String getFieldName(String value) {
        // A known code such as "1" gives its label 到付, while an unknown code such as "3" is shown
        // as its own text, HTML-escaped.
        return MODES.getOrDefault(value, HtmlWriter.escape(value));
    }

    @Override
    public void setField(UIFormVertical form) {
        // The caption comes from name_ of the form's current row, and the field edits value_.
        OptionField field = new OptionField(form, form.current().getString("name_"), "value_");
        MODES.forEach(field::put);
    }
}
