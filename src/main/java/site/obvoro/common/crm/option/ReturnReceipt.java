/*
 * Yes/no option, stored as true/false and edited with a boolean field.
 */
package site.obvoro.common.crm.option;

import org.springframework.stereotype.Component;

import cn.cerc.ui.fields.BooleanField;
import site.obvoro.common.ui.parts.UIFormVertical;

/** 货主参数 ReturnReceipt：托运需返回签收回单（是/否，值 true/false） */
@Component
public class ReturnReceipt implements IObjOption {

    @Override
    public String getFieldName(String value) {
        // parseBoolean ignores case and yields false for null or any other text, so "TRUE" shows 是
        // while "1" shows 否.
        return Boolean.parseBoolean(value) ? "是" : "否";
    }

    @Override
    public void setField(UIFormVertical form) {
        new BooleanField(form, form.current().getString("name_"), "value_");
    }
}
