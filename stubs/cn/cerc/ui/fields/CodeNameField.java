// Stand-in for the summer framework's code-and-name field (cn.cerc.ui.fields.CodeNameField): the code in a hidden
// input named after the field, the name shown in a text input named after the name field (field + "_name").
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        this.nameField = field + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", getField(), getField(), getText());
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", nameField, nameField,
                HtmlWriter.escape(current().getString(nameField)), inputAttributes());
    }
}
