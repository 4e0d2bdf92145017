package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service. Entity x is table t_x, property p is column fp.
 */
public class QueryServiceHelper {

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of the entity that pass all filters, with the given properties, or all for "*". */
    public static List<DynamicObject> query(String entity, String fields, QFilter[] filters) {
        String table = "t_" + entity;
        StringBuilder sql = new StringBuilder("select ");
        for (String field : fields.split(",")) {
            // Each property simply becomes column f plus its name, whereas the platform maps
            // properties through entity metadata, so dotted reference properties are not resolved
            // here.
            sql.append("*".equals(field.trim()) ? "*" : "f" + field.trim()).append(',');
        }
        sql.setLength(sql.length() - 1);
        sql.append(" from ").append(table);
        List<Object> params = new ArrayList<>();
        Connection connection = DB.getConnection(null);
        try {
            String join = " where ";
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                sql.append(join).append(filter.toSql(connection, table, params));
                join = " and ";
            }
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                List<DynamicObject> rows = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        DynamicObject row = new DynamicObject(entity);
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.set(md.getColumnLabel(i).toLowerCase().substring(1), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
