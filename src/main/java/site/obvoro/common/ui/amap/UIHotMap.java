package site.obvoro.common.ui.amap;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.page.UIPage;

/**
 * The map of points (the AMap map service stands outside): a box whose script (showHotMap of js/hotmap.js, which
 * the page names) asks the data url for the points and draws them, centred on the position.
 */
public class UIHotMap extends UIComponent {
    private final String dataUrl;
    private String position = "";

    public UIHotMap(UIPage page, UIComponent owner, String dataUrl) {
        super(owner);
        this.dataUrl = dataUrl;
        page.addScriptCode(html -> html.println("showHotMap('hotmap');"));
    }

    public UIHotMap setPosition(String position) {
        this.position = position;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div id=\"hotmap\" data-url=\"%s\" data-position=\"%s\"></div>", HtmlWriter.escape(dataUrl),
                HtmlWriter.escape(position));
    }
}
