// Stand-in for the summer framework's phone line of a label, a tick box and the tick box's label.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block114 extends UIComponent {
    private final Label label = new Label();
    private final CheckBox checkBox = new CheckBox();
    private final Label labelBox = new Label();

    public Block114(UIComponent owner) {
        super(owner);
    }

    public Label getLabel() {
        return label;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public Label getLabelBox() {
        return labelBox;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block114\"><span>%s</span>", HtmlWriter.escape(label.text));
        html.print("<input type=\"checkbox\" id=\"%s\" value=\"%s\"%s>", HtmlWriter.escape(checkBox.getId()),
                HtmlWriter.escape(checkBox.value), checkBox.checked ? " checked" : "");
        // the tick box's label is the page's own HTML (it may hold links); the label before it is data
        html.println("<label for=\"%s\">%s</label></div>", HtmlWriter.escape(labelBox.forId), labelBox.text);
    }

    public static class Label {
        private String text = "";
        private String forId = "";

        public Label setText(String text) {
            this.text = text;
            return this;
        }

        public Label setForid(String forId) {
            this.forId = forId;
            return this;
        }
    }

    public static class CheckBox extends UIComponent {
        private String value = "";
        private boolean checked;

        CheckBox() {
            super(null);
        }

        public CheckBox setValue(String value) {
            this.value = value;
            return this;
        }

        public CheckBox setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }
    }
}
