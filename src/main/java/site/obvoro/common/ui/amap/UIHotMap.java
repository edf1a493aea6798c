/*
 * Renders one div with the id hotmap that carries the data URL and the centre position as escaped
 * data attributes; the constructor also registers the page script call showHotMap('hotmap').
 */
package site.obvoro.common.ui.amap;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.page.UIPage;

/**
 * 点位地图（高德地图服务在本程序之外）：一个方框，其脚本（页面所载入的 js/hotmap.js 中的 showHotMap）
 * 向数据网址取得点位并绘出，以所给位置为中心。
 */
public class UIHotMap extends UIComponent {
    private final String dataUrl;
    /**
     * Stays empty until setPosition is called, and is then written as an empty attribute.
     */
    private String position = "";

    public UIHotMap(UIPage page, UIComponent owner, String dataUrl) {
        super(owner);
        this.dataUrl = dataUrl;
        // The script finds the div by the fixed id hotmap, so the id written in output must stay
        // the same.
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
