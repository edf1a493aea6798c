package site.obvoro.common.crm.option;

import site.obvoro.common.ui.parts.UIFormVertical;

/** An owner option (a Spring bean named after its code): how it shows its value, and its field in the form. */
public interface IObjOption {

    String getFieldName(String value);

    void setField(UIFormVertical form);
}
