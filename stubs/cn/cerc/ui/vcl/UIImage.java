// Stand-in for the summer framework's image (cn.cerc.ui.vcl.UIImage).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

public class UIImage extends UIComponent {
    private String src = "";
    private String cssStyle;
    private AliyunOssProcess process;
    private String width;
    private String height;

    public UIImage() {
        this(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    public UIImage setWidth(String width) {
        this.width = width;
        return this;
    }

    public UIImage setHeight(String height) {
        this.height = height;
        return this;
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img%s src=\"%s\" alt=\"\"%s%s%s>", attributes(),
                HtmlWriter.escape(process == null ? src : process.apply(src)),
                width == null ? "" : " width=\"" + HtmlWriter.escape(width) + "\"",
                height == null ? "" : " height=\"" + HtmlWriter.escape(height) + "\"",
                cssStyle == null ? "" : " style=\"" + HtmlWriter.escape(cssStyle) + "\"");
    }
}
