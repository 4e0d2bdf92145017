package kd.bos.db;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

import org.h2.tools.RunScript;

/**
 * Stand-in for the host platform's database access, on H2. The JDBC URL is the system property
 * epm.db.url, by default a file database in data/ under the working folder. When it is first
 * opened, the host's tables (schema.sql beside this class) and each schema.sql on the classpath are
 * made. Statements run in the thread's current
 * transaction (see TX), else on one shared auto-commit connection.
 */
public class DB {

    private static final String URL = System.getProperty("epm.db.url",
            "jdbc:h2:file:./data/epm;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE");
    private static Connection shared;

    /** A new connection to the platform database, for a transaction of its own. */
    public static Connection newConnection() throws SQLException {
        shared();
        return DriverManager.getConnection(URL);
    }

    /** The connection that a statement on this route runs on; the caller leaves it open. */
    public static Connection getConnection(DBRoute route) {
        try {
            Connection current = TX.current();
            return current != null ? current : shared();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static synchronized Connection shared() throws SQLException {
        if (shared == null) {
            shared = DriverManager.getConnection(URL);
            try {
                List<URL> scripts = Collections.list(DB.class.getClassLoader().getResources("schema.sql"));
                scripts.add(0, DB.class.getResource("schema.sql"));
                for (URL script : scripts) {
                    try (Reader reader = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
                        RunScript.execute(shared, reader);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return shared;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        try (ResultSet rs = getConnection(route).getMetaData().getTables(null, null, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = getConnection(route).prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
