/*
 * Page that loads the viewer.js stylesheet and scripts, plus a jQuery wrapper script, when it is
 * constructed, and builds multipart upload forms inside its content area.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.ui.other.UploadView;

/** 可接收文件（图片、证件）的页面，附显示这些文件的图片查看器 */
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
        addCssFile("webjars/viewerjs/1.9.0/dist/viewer.min.css");
        addScriptFile("webjars/viewerjs/1.9.0/dist/viewer.min.js");
        addScriptFile("js/jquery-viewer.js");
    }

    /** 内容中上传文件的表单，其它栏位保存于缓存 */
    public UploadView createUploadView(MemoryBuffer buffer) {
        // The form is added to the page content, and the buffer keeps submitted field values
        // between visits.
        return new UploadView(getContent(), buffer);
    }
}
