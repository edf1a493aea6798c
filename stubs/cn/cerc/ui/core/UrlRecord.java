// Stand-in for the summer framework's link (cn.cerc.ui.core.UrlRecord): a site, its parameters and a name.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site = "";
    private String name = "";
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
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
