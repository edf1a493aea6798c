// Stand-in for the summer framework's grid styles (cn.cerc.ui.ssr.grid.SsrGridStyleDefault): the kinds of columns.
package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.grid.SsrGridColumn.Kind;

public class SsrGridStyleDefault {

    public SsrGridColumn getIt() {
        return new SsrGridColumn(Kind.IT, "序", null, 2, null);
    }

    /** A tick box named after the field, its value made by value(). */
    public SsrGridColumn getBoolean(String title, String field, int width) {
        return new SsrGridColumn(Kind.CHECKBOX, title, field, width, () -> "");
    }

    public SsrGridColumn getString(String title, String field) {
        return getString(title, field, 0);
    }

    public SsrGridColumn getString(String title, String field, int width) {
        return new SsrGridColumn(Kind.VALUE, title, field, width, null);
    }

    public SsrGridColumn getNumber(String title, String field, int width) {
        return new SsrGridColumn(Kind.VALUE, title, field, width, null);
    }

    public SsrGridColumn getDouble(String title, String field) {
        return new SsrGridColumn(Kind.VALUE, title, field, 4, null);
    }

    public SsrGridColumn getDatetime(String title, String field) {
        return new SsrGridColumn(Kind.VALUE, title, field, 8, null);
    }

    /** An action link, its url made by onCallback("url", ...). */
    public SsrGridColumn getOpera(int width) {
        return new SsrGridColumn(Kind.OPERA, "操作", null, width, () -> "");
    }
}
