// Stand-in for the summer framework's template block (cn.cerc.ui.ssr.base.UISsrBlock): HTML written from a
// template in which ${map.begin} ... ${map.end} repeats for each entry of the block's map, with ${map.key} and
// ${map.value}.
package cn.cerc.ui.ssr.base;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISsrBlock extends UIComponent {
    private final String template;
    private final Map<String, String> map = new LinkedHashMap<>();

    public UISsrBlock(UIComponent owner, String template) {
        super(owner);
        this.template = template;
    }

    public UISsrBlock block() {
        return this;
    }

    public UISsrBlock toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        int begin = template.indexOf("${map.begin}");
        int end = template.indexOf("${map.end}");
        if (begin < 0 || end < begin) {
            html.println(template);
            return;
        }
        String part = template.substring(begin + 12, end);
        html.print(template.substring(0, begin));
        map.forEach((k, v) -> html.print(part.replace("${map.key}", HtmlWriter.escape(k)).replace("${map.value}",
                HtmlWriter.escape(v))));
        html.println(template.substring(end + 10));
    }
}
