package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.ui.other.UploadView;

/** A page that can take files (pictures, papers), with the image viewer that shows them. */
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
        addCssFile("webjars/viewerjs/1.9.0/dist/viewer.min.css");
        addScriptFile("webjars/viewerjs/1.9.0/dist/viewer.min.js");
        addScriptFile("js/jquery-viewer.js");
    }

    /** A form in the content that uploads files, keeping its other fields in the buffer. */
    public UploadView createUploadView(MemoryBuffer buffer) {
        return new UploadView(getContent(), buffer);
    }
}
