/*
 * A grid column that reads the current record of the DataSet given to setDataSet. It renders
 * ShortName_ as a link to CusInfo and adds a 互联 mark when VineCorp_ is set.
 */
package site.obvoro.common.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.grid.SsrGridColumn;

/** 客户栏：简称链接到客户卡片，其帐套已互联时标注 互联 */
public class SupplierLinkBoth extends SsrGridColumn {
    private DataSet dataSet;

    public SupplierLinkBoth(String title) {
        super(Kind.HTML, title, "ShortName_", 8, null);
    }

    /**
     * This must be called before rendering, because html reads the current record from this
     * dataset.
     */
    public SupplierLinkBoth setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    protected String html() {
        UrlRecord url = new UrlRecord().setSite("CusInfo").putParam("code", dataSet.getString("Code_"));
        // A subCorpNo in the dataset head is passed on as an extra URL parameter.
        if (dataSet.head().hasValue("subCorpNo")) {
            url.putParam("subCorpNo", dataSet.head().getString("subCorpNo"));
        }
        // The address and short name are escaped. An empty VineCorp_ adds nothing after the link.
        return String.format("<a href=\"%s\">%s</a>%s", HtmlWriter.escape(url.getUrl()),
                HtmlWriter.escape(dataSet.getString("ShortName_")),
                dataSet.getString("VineCorp_").isEmpty() ? "" : "<sup>互联</sup>");
    }
}
