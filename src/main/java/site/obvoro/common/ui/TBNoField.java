/*
 * Appends a small status word after the document number text, read from statusField of the current
 * row.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 单据编号，旁附其状态（作废 -1，草稿 0，生效 1，审批中 2） */
public class TBNoField extends AbstractField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field);
        this.statusField = statusField;
    }

    @Override
    protected String getText() {
        // Any value other than -1, 1 or 2 shows as 草稿, which covers 0 and unknown codes.
        String status = switch (current().getInt(statusField)) {
            case -1 -> "作废";
            case 1 -> "生效";
            case 2 -> "审批中";
            default -> "草稿";
        };
        // Only the status word is escaped here; the base text is used as the base class returns
        // it.
        return super.getText() + " <small>" + HtmlWriter.escape(status) + "</small>";
    }
}
