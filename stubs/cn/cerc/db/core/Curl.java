// Stand-in for the summer framework's HTTP client (cn.cerc.db.core.Curl): the parameters put are POSTed as a
// form (application/x-www-form-urlencoded) with java.net.http, and the response text is answered.
package cn.cerc.db.core;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Curl {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public Curl put(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public String doPost(String url) throws IOException {
        String body = parameters.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e.getMessage(), e);
        }
    }
}
