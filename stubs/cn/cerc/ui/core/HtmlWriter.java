// Part of the page stand-in (cn.cerc.ui): collects the HTML that components write.
package cn.cerc.ui.core;

import org.springframework.web.util.HtmlUtils;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public static String escape(String text) {
        if (text == null)
            return "";
        return HtmlUtils.htmlEscape(text, "UTF-8");
    }

    public HtmlWriter print(String format, Object... args) {
        builder.append(args.length > 0 ? String.format(format, args) : format);
        return this;
    }

    public HtmlWriter println(String format, Object... args) {
        return print(format, args).print("\n");
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
