package kd.isc.iscx.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the integration cloud's resource builder. For each of tableNames ("t@route" on the
 * platform database, else a table of the epdm_link with id dbLink) it reads the table's columns and
 * creates, or with isUpdate "1" updates, the epdm_dm data model of that table in catalog.
 */
public class IscResourceBuildService {

    private static long lastId;

    public List<Map<String, Object>> buildTableModel(Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object name : (List<?>) params.get("tableNames")) {
            String[] table = name.toString().split("@");
            Map<String, Object> answer = new HashMap<>();
            try {
                JSONArray details = readColumns(table, ((Number) params.get("dbLink")).longValue());
                QFilter filter = new QFilter("number", "=", table[0]).and(new QFilter("type", "=", "DataTable"))
                        .and(new QFilter("catalog", "=", params.get("catalog")));
                DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "id", new QFilter[]{filter});
                // A table with no matching columns counts as missing. This test comes before the
                // existing-model test, so its error is the one reported when both apply.
                if (details.isEmpty()) {
                    answer.put("error", "表" + table[0] + "不存在。\r\n\r\n");
                } else if (dm != null && !"1".equals(params.get("isUpdate"))) {
                    answer.put("error", "数据模型" + table[0] + "已存在。");
                } else {
                    if (dm == null) {
                        dm = new DynamicObject("epdm_dm");
                        dm.set("id", newId());
                    }
                    dm.set("number", table[0]);
                    dm.set("name", table[0]);
                    dm.set("type", "DataTable");
                    dm.set("catalog", params.get("catalog"));
                    dm.set("table", table[0]);
                    dm.set("details_tag", details.toJSONString());
                    SaveServiceHelper.save(new DynamicObject[]{dm});
                    answer.put("id", dm.getLong("id"));
                    answer.put("number", table[0]);
                }
            } catch (SQLException e) {
                answer.put("error", e.getMessage());
            }
            result.add(answer);
        }
        return result;
    }

    private JSONArray readColumns(String[] table, long linkId) throws SQLException {
        if (table.length > 1) {
            return readColumns(DB.getConnection(DBRoute.of(table[1])), table[0]);
        }
        DynamicObject link = QueryServiceHelper.queryOne("epdm_link", "url,username,password",
                new QFilter[]{new QFilter("id", "=", linkId)});
        try (Connection connection = DriverManager.getConnection(link.getString("url"), link.getString("username"), link.getString("password"))) {
            return readColumns(connection, table[0]);
        }
    }

    private JSONArray readColumns(Connection connection, String table) throws SQLException {
        JSONArray details = new JSONArray();
        // Every column of every table visible through the connection is scanned and kept when its
        // table name matches, ignoring case. Same-named tables in different schemas therefore have
        // their columns merged into one list.
        try (ResultSet rs = connection.getMetaData().getColumns(null, null, null, null)) {
            while (rs.next()) {
                if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    JSONObject field = new JSONObject();
                    field.put("number", rs.getString("COLUMN_NAME").toLowerCase());
                    field.put("name", rs.getString("COLUMN_NAME").toLowerCase());
                    field.put("datatype", rs.getString("TYPE_NAME").toLowerCase());
                    field.put("length", rs.getInt("COLUMN_SIZE"));
                    details.add(field);
                }
            }
        }
        return details;
    }

    private static synchronized long newId() {
        // Ids are the clock in milliseconds shifted left 12 bits, or the previous id plus one when
        // that is larger, so within one run they never repeat or decrease. For example, 5 ms gives
        // 20480, and a second call in the same millisecond gives 20481.
        lastId = Math.max(lastId + 1, System.currentTimeMillis() << 12);
        return lastId;
    }
}
