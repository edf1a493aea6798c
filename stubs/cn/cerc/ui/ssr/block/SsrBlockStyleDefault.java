// Stand-in for the summer framework's card styles (cn.cerc.ui.ssr.block.SsrBlockStyleDefault): the contents of
// a block's slots.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

public class SsrBlockStyleDefault {

    /** The row's number. */
    public VuiSlot getIt() {
        return new VuiSlot(VuiSlot.Kind.IT, null, null, null);
    }

    /** A tick box of that name, its value made by the supplier. */
    public VuiSlot getCheckboxIt(String name, Supplier<String> value) {
        return new VuiSlot(VuiSlot.Kind.CHECKBOX, null, name, value);
    }

    /** A tick box of that name (without the row's number), its value made by the supplier. */
    public VuiSlot getCheckbox(String name, Supplier<String> value) {
        return new VuiSlot(VuiSlot.Kind.CHECKBOX, null, name, value);
    }

    /** A tick box of that name, its value the row's field. */
    public VuiSlot getCheckboxIt(String name, String field) {
        return VuiSlot.checkbox(name, field);
    }

    /** A link to the row's page. */
    public VuiSlot getOpera(Supplier<String> url) {
        return new VuiSlot(VuiSlot.Kind.OPERA, null, null, url);
    }

    /** A title and the field's value. */
    public VuiSlot getRowString2(String title, String field) {
        return new VuiSlot(VuiSlot.Kind.VALUE, title, field, null);
    }

    public VuiSlot getString2(String title, String field) {
        return new VuiSlot(VuiSlot.Kind.VALUE, title, field, null);
    }

    /** A title and the field's value, on a line of its own. */
    public VuiSlot getRowNumber(String title, String field) {
        return new VuiSlot(VuiSlot.Kind.VALUE, title, field, null);
    }

    public VuiSlot getNumber(String title, String field) {
        return new VuiSlot(VuiSlot.Kind.VALUE, title, field, null);
    }
}
