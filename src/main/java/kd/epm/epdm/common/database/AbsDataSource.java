package kd.epm.epdm.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.common.enums.DBTypeEnum;

/**
 * A database that data models are read from and written to: the platform's, on a route, or the
 * one of a data source link.
 */
public abstract class AbsDataSource {

    private final DBTypeEnum type;
    private final String name;
    private DBRoute dbRoute;

    protected AbsDataSource(DBTypeEnum type, String name, DBRoute dbRoute) {
        this.type = type;
        this.name = name;
        this.dbRoute = dbRoute;
    }

    public DBTypeEnum getType() {
        return type;
    }

    public DBRoute dbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    /** The route key or the link's url. */
    @Override
    public String toString() {
        return name;
    }

    protected abstract Connection connect() throws SQLException;

    protected abstract void release(Connection connection) throws SQLException;

    /** Runs work on a connection of this data source. */
    public <T> T run(SqlWork<T> work) {
        try {
            Connection connection = connect();
            try {
                return work.apply(connection);
            } finally {
                release(connection);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public boolean tableExists(String table, String schema) {
        return run(connection -> {
            try (ResultSet rs = connection.getMetaData().getTables(null, schema, null, null)) {
                while (rs.next()) {
                    if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    public interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }
}
