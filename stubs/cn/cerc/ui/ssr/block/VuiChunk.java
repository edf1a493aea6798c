// Stand-in for the summer framework's phone list (cn.cerc.ui.ssr.block.VuiChunk): a card per record, each card
// made of the chunk's blocks.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet;
    private boolean strict = true;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** Strict: a block that names a field the records lack is an error. */
    public VuiChunk strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"chunk\">");
        while (dataSet.fetch()) {
            html.println("<div class=\"card\">");
            super.output(html);
            html.println("</div>");
        }
        html.println("</div>");
    }
}
