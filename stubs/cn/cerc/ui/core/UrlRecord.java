// Stand-in for the summer framework's link (cn.cerc.ui.core.UrlRecord): a site, its parameters and a name.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site = "";
    private String name = "";
    private String target;
    private String text;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    /** Where the link opens (_blank: a new window). */
    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public static UrlRecord builder(String site) {
        return new UrlRecord().setSite(site);
    }

    public UrlRecord put(String key, String value) {
        return putParam(key, value);
    }

    public UrlRecord build() {
        return this;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    /** The link's text (none: the field's value). */
    public UrlRecord setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(site);
        char sep = site.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }
}
