/*
 * Renders a list of file entries. addFileInfo creates a FileBlock owned by the list. The caller
 * then fills its icon, text parts and optional delete link, and each block writes itself as one
 * div.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;

/** 附件清单：每个文件附其图标、大小、名称、日期与删除链接 */
public class BlockFileList extends UIComponent {

    public BlockFileList(UIComponent owner) {
        super(owner);
    }

    public FileBlock addFileInfo() {
        // Passing this as the owner attaches the block to the list. Each call adds a new block.
        return new FileBlock(this);
    }

    public static class FileBlock extends UIComponent {
        /**
         * The icon is built with no owner, so it is written only when FileBlock.output calls it.
         */
        private final Icon product = new Icon();
        private final UIText fileSize = new UIText();
        private final UIText fileName = new UIText();
        private final UIText updateDate = new UIText();
        private final UIText commitDate = new UIText();
        /**
         * Null means no delete link is written.
         */
        private String opera;

        FileBlock(UIComponent owner) {
            super(owner);
        }

        public Icon getProduct() {
            return product;
        }

        public UIText getFileSize() {
            return fileSize;
        }

        public UIText getFileName() {
            return fileName;
        }

        public UIText getUpdateDate() {
            return updateDate;
        }

        public UIText getCommitDate() {
            return commitDate;
        }

        public void setOpera(String opera) {
            this.opera = opera;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<div class=\"fileBlock\">");
            product.output(html);
            // Texts are written as name, size, update date and commit date, which is not the order
            // the fields are declared in.
            for (UIText text : new UIText[] { fileName, fileSize, updateDate, commitDate }) {
                text.output(html);
            }
            if (opera != null) {
                // The link value is HTML-escaped for the attribute but otherwise used as given.
                html.print("<a href=\"%s\">删除</a>", HtmlWriter.escape(opera));
            }
            html.println("</div>");
        }
    }

    /** 文件的图标，点击即打开文件 */
    public static class Icon extends UIComponent {
        private String src = "";
        private String onclick = "";

        Icon() {
            // With no owner, the icon renders only through its FileBlock.
            super(null);
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public void setOnclick(String onclick) {
            this.onclick = onclick;
        }

        @Override
        public void output(HtmlWriter html) {
            // src and onclick start empty, so output never prints null. Both are escaped for their
            // attributes.
            html.print("<img src=\"%s\" alt=\"\" onclick=\"%s\">", HtmlWriter.escape(src), HtmlWriter.escape(onclick));
        }
    }
}
