/*
 * Starts the application host once per test JVM against a freshly recreated obvoro_test database.
 * Subclasses then drive it over HTTP as a browser would, and seed or inspect the database
 * directly. startHost() must run before any other helper, because the helpers build URLs from the
 * port it records, and execute() and query() connect through Session only after it has set
 * db.name. All requests share one client that follows redirects. The xls helpers build sheets to
 * upload and flatten downloaded ones for assertions.
 */
package site.obvoro;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Session;
import cn.cerc.host.Start;

/** The host started once in this JVM, on a free port over a new obvoro_test database, driven as a browser does. */
public abstract class TestHost {
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Stays 0 until the host is up, and so also serves as the flag that the host has started.
     */
    private static int port;

    protected static synchronized void startHost() throws Exception {
        // This guard, together with synchronized, makes repeat calls from other test classes reuse
        // the running host and its data, even when the calls overlap.
        if (port != 0)
            return;
        System.setProperty("db.name", "obvoro_test");
        // Port 0 asks for any free port; the port actually bound is read from the first connector
        // after start.
        System.setProperty("http.port", "0");
        String server = String.format("jdbc:mariadb://%s:%s/", ServerConfig.getProperty("db.host"), ServerConfig.getProperty("db.port"));
        // Connects to the server without naming a database because obvoro_test is dropped here;
        // recreating it empties whatever an earlier run left behind.
        try (Connection conn = DriverManager.getConnection(server, ServerConfig.getProperty("db.user"), ServerConfig.getProperty("db.password"));
             Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS obvoro_test");
            st.execute("CREATE DATABASE obvoro_test CHARACTER SET utf8mb4");
        }
        Server host = Start.start();
        port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
    }

    protected static String get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // Headers are given as name, value pairs, e.g. "User-Agent", "iPhone"; with none, the
        // builder keeps its defaults.
        if (headers.length > 0)
            request.headers(headers);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    protected static byte[] getBytes(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** The cells of the first sheet of an .xls, a line a row, the cells joined by "|". */
    protected static List<String> xlsLines(byte[] xls) throws Exception {
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(new java.io.ByteArrayInputStream(xls)).getSheet(0);
        List<String> lines = new ArrayList<>();
        // Each row's cell texts are joined, so a row of "A", "", "C" gives "A||C".
        for (int row = 0; row < sheet.getRows(); row++)
            lines.add(String.join("|", java.util.Arrays.stream(sheet.getRow(row)).map(jxl.Cell::getContents).toList()));
        return lines;
    }

    /** An .xls of one sheet with these rows of text cells. */
    protected static byte[] sheet(String[]... rows) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(out);
        jxl.write.WritableSheet sheet = book.createSheet("Sheet1", 0);
        // Rows may differ in length; each row writes only its own cells, as text Labels at column
        // c and row r.
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new jxl.write.Label(c, r, rows[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** Posts the fields as a browser posts a form: name, value, name, value... */
    protected static String post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields are read two at a time, so a trailing name with no value is dropped;
        // "a","1","b","x y" gives a=1&b=x+y.
        for (int i = 0; i + 1 < fields.length; i += 2)
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts a multipart form: the text fields (name, value...), and each file as field, file name, content. */
    protected static String postFiles(String path, String[] fields, Object... files) throws Exception {
        // nanoTime keeps the boundary different between calls.
        String boundary = "----obvoro" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int i = 0; i + 1 < fields.length; i += 2)
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary,
                    fields[i], fields[i + 1]).getBytes(StandardCharsets.UTF_8));
        // Files come in triples of field name, file name and byte[] content. Text fields are
        // written before files, and each part ends with CRLF before the closing boundary.
        for (int i = 0; i + 2 < files.length + 1; i += 3) {
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n", boundary, files[i], files[i + 1]).getBytes(StandardCharsets.UTF_8));
            body.write((byte[]) files[i + 2]);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Calls /services/{name} with a JSON DataSet. */
    protected static String callService(String name, String json) throws Exception {
        // The JSON is sent as the raw POST body, with no content type set.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/services/" + name))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    protected static void execute(String sql) throws Exception {
        try (Connection conn = Session.connect(); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    protected static List<Map<String, Object>> query(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = Session.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Column labels are used, so an alias in the SQL becomes the key. LinkedHashMap
                // keeps the select order, and values stay the objects the JDBC driver returns.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }
}
