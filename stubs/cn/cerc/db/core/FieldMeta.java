// Stand-in for the summer framework's field definition (cn.cerc.db.core.FieldMeta): a field's code and how its
// value shows as text.
package cn.cerc.db.core;

import java.util.function.Function;

public class FieldMeta {
    /** A value to show: the row it is in and its field. */
    public record Cell(DataRow source, String key) {
    }

    private final String code;
    private Function<Cell, String> onGetText;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public FieldMeta onGetText(Function<Cell, String> onGetText) {
        this.onGetText = onGetText;
        return this;
    }

    public String getText(DataRow row) {
        return onGetText == null ? row.getString(code) : onGetText.apply(new Cell(row, code));
    }
}
