/*
 * Contract for option beans: getFieldName turns a stored value into display text, and setField
 * adds its editor to a form.
 */
package site.obvoro.common.crm.option;

import site.obvoro.common.ui.parts.UIFormVertical;

/** 货主参数（以其代码命名的 Spring bean）：如何显示其值，以及其在表单中的栏位 */
public interface IObjOption {

    String getFieldName(String value);

    void setField(UIFormVertical form);
}
