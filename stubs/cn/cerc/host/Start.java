// Stand-in for the web host program that runs the forms: reads the settings, applies schema.sql, starts an
// in-process MongoDB server (memory backend), builds the Spring context over site.obvoro and serves the forms, services and static files with embedded Jetty.
package cn.cerc.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Session;
import cn.cerc.mis.core.Application;

public class Start {

    public static Server start() throws Exception {
        applySchema();
        MongoServer mongo = new MongoServer(new MemoryBackend());
        System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + mongo.bind().getPort());
        Application.setContext(new AnnotationConfigApplicationContext("site.obvoro"));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(ServerConfig.getProperty("http.host"));
        connector.setPort(Integer.parseInt(ServerConfig.getProperty("http.port")));
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setResourceBase(System.getProperty("java.io.tmpdir"));
        handler.addServlet(new ServletHolder(new HostServlet()), "/");
        handler.addServlet(new ServletHolder(new site.obvoro.mall.MallServlet()), "/mall/*");
        server.setHandler(handler);
        server.start();
        System.setProperty("http.port", String.valueOf(connector.getLocalPort())); // the real port where the setting is 0
        return server;
    }

    /** Runs each statement of schema.sql (CREATE TABLE IF NOT EXISTS ..., so a restart keeps the data). */
    private static void applySchema() throws Exception {
        String text;
        try (InputStream in = Start.class.getResourceAsStream("/schema.sql")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = Session.connect(); Statement st = conn.createStatement()) {
            for (String sql : text.split(";\\s*\\n"))
                if (!sql.isBlank())
                    st.execute(sql);
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = start();
        System.out.printf("obvoro CRM: http://%s:%d/%n", ServerConfig.getProperty("http.host"),
                ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        server.join();
    }
}
