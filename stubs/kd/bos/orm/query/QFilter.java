package kd.bos.orm.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's query filter: "property op value", joined by and. Property p
 * is column fp; a dotted property "ref.p" goes through the foreign key that the schema declares on
 * column fref. Values go into the SQL as parameters.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** The condition on the given table, adding its values to params. */
    public String toSql(Connection connection, String table, List<Object> params) throws SQLException {
        String sql = "f" + property + " " + cp + " ?";
        int dot = property.indexOf('.');
        if (dot > 0) {
            String column = "f" + property.substring(0, dot);
            try (ResultSet rs = connection.getMetaData().getImportedKeys(null, null, table)) {
                while (rs.next()) {
                    if (column.equalsIgnoreCase(rs.getString("FKCOLUMN_NAME"))) {
                        sql = column + " in (select " + rs.getString("PKCOLUMN_NAME") + " from " + rs.getString("PKTABLE_NAME")
                                + " where f" + property.substring(dot + 1) + " " + cp + " ?)";
                    }
                }
            }
        }
        params.add(value);
        for (QFilter filter : ands) {
            sql += " and " + filter.toSql(connection, table, params);
        }
        return sql;
    }
}
