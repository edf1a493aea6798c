package site.obvoro.common.ui.other;

import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/** A form that uploads files (multipart), its buttons after its fields. */
public class UploadView extends UIFormHorizontal {

    public UploadView(UIComponent owner) {
        this(owner, null);
    }

    public UploadView(UIComponent owner, MemoryBuffer buffer) {
        super(owner, buffer);
        setId("upload");
    }

    @Override
    protected String formAttributes() {
        return " enctype=\"multipart/form-data\"";
    }
}
