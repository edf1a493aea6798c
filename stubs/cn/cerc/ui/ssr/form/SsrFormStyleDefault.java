// Stand-in for the summer framework's form styles (cn.cerc.ui.ssr.form.SsrFormStyleDefault): the kinds of blocks.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.form.FormStringField.Kind;

public class SsrFormStyleDefault {

    public FormStringField getSearchTextButton() {
        return new FormStringField("查询条件", Kind.SEARCH, "SearchText_");
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, Kind.TEXT, field);
    }

    public FormStringField getNumber(String title, String field) {
        return new FormStringField(title, Kind.TEXT, field);
    }

    public FormStringField getBoolean(String title, String field) {
        return new FormStringField(title, Kind.CHECKBOX, field);
    }

    /** A field the form carries but does not show. */
    public FormStringField getHiddenField(String title, String field) {
        return new FormStringField(title, Kind.HIDDEN, field);
    }

    public FormStringField getDate(String title, String field) {
        return new FormStringField(title, Kind.TEXT, field);
    }

    public FormStringField getDateRange(String title, String fromField, String toField) {
        return new FormStringField(title, Kind.TEXT, fromField, toField);
    }

    /** A code input; the dialog that picks it is named on the input. */
    public FormStringField getCodeName(String title, String field, String... dialog) {
        return new FormStringField(title, Kind.TEXT, field).dialog(dialog);
    }
}
