package site.obvoro.common.ui.other;

import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFormVertical;

/** A form that uploads files (multipart), its buttons after its fields. */
public class UploadView extends UIFormVertical {
    private UIComponent buttons;

    public UploadView(UIComponent owner) {
        super(owner);
        setId("upload");
    }

    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    @Override
    protected String formAttributes() {
        return " enctype=\"multipart/form-data\"";
    }
}
