package kd.epm.epdm.common.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.epm.epdm.common.enums.DBTypeEnum;

public class DbQueryUtils {

    /** How long a cached query result is served. */
    private static final long CACHE_MILLIS = 60000L;
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    /**
     * The platform database on dbRoute when there is no link or the link's database_type is
     * "self"; else the link's database, or null when its type is unknown.
     */
    public static AbsDataSource getDataSource(DynamicObject cfg, String dbRoute) {
        String type = cfg == null ? "self" : cfg.getString("database_type");
        if ("self".equalsIgnoreCase(type)) {
            return new AbsDataSource(DBTypeEnum.POSTGRESQL, dbRoute, dbRoute == null ? null : DBRoute.of(dbRoute)) {
                protected Connection connect() {
                    return DB.getConnection(dbRoute());
                }

                protected void release(Connection connection) {
                }
            };
        }
        for (DBTypeEnum dbType : DBTypeEnum.values()) {
            if (dbType.name().equalsIgnoreCase(type)) {
                return new AbsDataSource(dbType, cfg.getString("url"), null) {
                    protected Connection connect() throws SQLException {
                        return DriverManager.getConnection(cfg.getString("url"), cfg.getString("username"), cfg.getString("password"));
                    }

                    protected void release(Connection connection) throws SQLException {
                        connection.close();
                    }
                };
            }
        }
        return null;
    }

    public static int count(AbsDataSource ds, String sql) {
        return ((Number) query(ds, sql).get(0).values().iterator().next()).intValue();
    }

    /**
     * A select of one page, page counted from 1, in the paging syntax of the data source's type.
     */
    public static String buildSelectSQl(AbsDataSource ds, String table, String fields, String where, String groupBy,
                                        String order, int size, int page) {
        String sql = "select " + fields + " from " + table + " " + where
                + (StringUtils.isEmpty(groupBy) ? "" : " group by " + groupBy) + " " + order;
        int offset = (page - 1) * size;
        if (ds.getType() == DBTypeEnum.ORACLE) {
            return sql + " offset " + offset + " rows fetch next " + size + " rows only";
        }
        return sql + " limit " + size + " offset " + offset;
    }

    /**
     * The rows of the query, keyed by lower-case column label. With cache, an equal query on the
     * same data source within the last minute is answered from memory.
     */
    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, boolean cache) {
        String key = ds + "\n" + sql;
        long now = System.currentTimeMillis();
        CACHE.values().removeIf(hit -> now - (Long) hit[0] >= CACHE_MILLIS);
        Object[] hit = CACHE.get(key);
        if (cache && hit != null) {
            return (List<Map<String, Object>>) hit[1];
        }
        List<Map<String, Object>> rows = query(ds, sql);
        CACHE.put(key, new Object[]{now, rows});
        return rows;
    }

    /** Runs a statement with its values as parameters; answers the count of rows it wrote. */
    public static int execute(AbsDataSource ds, String sql, Object... params) {
        return ds.run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    private static List<Map<String, Object>> query(AbsDataSource ds, String sql) {
        return ds.run(connection -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (PreparedStatement ps = prepare(connection, sql); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
