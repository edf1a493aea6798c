// Stand-in for the signed-in session: the corp and user named in the settings (there is no sign-in),
// and the request's database connection, opened on first use and closed when the request ends.
package cn.cerc.db.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Session implements AutoCloseable {
    private final Session root;
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private Connection connection;

    public Session() {
        this(null, ServerConfig.getProperty("corp.no"));
    }

    /** The same user and connection, working in another corp. */
    public Session(Session root, String corpNo) {
        this.root = root;
        this.corpNo = corpNo;
        this.userCode = ServerConfig.getProperty("user.code");
        this.userName = ServerConfig.getProperty("user.name");
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    /** The user holds every permission. */
    public boolean isSuperUser() {
        return hasPermission("*") && ("," + ServerConfig.getProperty("user.permissions").replace(" ", "") + ",").contains(",*,");
    }

    public boolean hasPermission(String permission) {
        String held = "," + ServerConfig.getProperty("user.permissions").replace(" ", "") + ",";
        return held.contains(",*,") || held.contains("," + permission + ",");
    }

    public static String jdbcUrl() {
        return String.format("jdbc:mariadb://%s:%s/%s", ServerConfig.getProperty("db.host"),
                ServerConfig.getProperty("db.port"), ServerConfig.getProperty("db.name"));
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(jdbcUrl(), ServerConfig.getProperty("db.user"),
                ServerConfig.getProperty("db.password"));
    }

    public Connection getConnection() {
        if (root != null)
            return root.getConnection();
        try {
            if (connection == null)
                connection = connect();
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        connection = null;
    }
}
