/*
 * Horizontal form whose form tag gets a multipart encoding, which browsers need in order to send
 * file contents.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/** 上传文件（multipart）的表单，按钮在栏位之后 */
public class UploadView extends UIFormHorizontal {

    public UploadView(UIComponent owner) {
        this(owner, null);
    }

    public UploadView(UIComponent owner, MemoryBuffer buffer) {
        super(owner, buffer);
        // Replaces the search id set by the parent constructor with upload.
        setId("upload");
    }

    @Override
    protected String formAttributes() {
        return " enctype=\"multipart/form-data\"";
    }
}
