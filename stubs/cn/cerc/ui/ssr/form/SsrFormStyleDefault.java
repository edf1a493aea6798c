// Stand-in for the summer framework's search-form styles (cn.cerc.ui.ssr.form.SsrFormStyleDefault).
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public FormStringField getSearchTextButton() {
        return new FormStringField("查询条件", true, "SearchText_");
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, false, field);
    }

    public FormStringField getDateRange(String title, String fromField, String toField) {
        return new FormStringField(title, false, fromField, toField);
    }

    /** A code input; the dialog that picks it is named on the input. */
    public FormStringField getCodeName(String title, String field, String dialog) {
        return new FormStringField(title, false, field).dialog(dialog);
    }
}
