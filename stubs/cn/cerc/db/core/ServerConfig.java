// Stand-in for the summer framework's settings (cn.cerc.db.core.ServerConfig): application.properties,
// each key overridden by a Java system property of the same name.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ServerConfig {
    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getProperty(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key, ""));
    }

    public static String getAppOriginal() {
        return getProperty("app.original");
    }
}
