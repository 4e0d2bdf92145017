package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * Stand-in for the host platform's save service: updates the set properties of the row with the
 * object's id, or inserts the row when there is none.
 */
public class SaveServiceHelper {

    /**
     * The insert runs only when the update reports zero rows. Its parameters are just the object's
     * set values, without the id that was appended for the where clause.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            String table = "t_" + object.getEntityName();
            StringBuilder set = new StringBuilder();
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> value : object.getValues().entrySet()) {
                set.append(set.length() > 0 ? ", f" : "f").append(value.getKey()).append(" = ?");
                columns.append(columns.length() > 0 ? ", f" : "f").append(value.getKey());
                marks.append(marks.length() > 0 ? ", ?" : "?");
                params.add(value.getValue());
            }
            Object[] values = params.toArray();
            params.add(object.get("id"));
            if (DB.execute(null, "update " + table + " set " + set + " where fid = ?", params.toArray()) == 0) {
                DB.execute(null, "insert into " + table + " (" + columns + ") values (" + marks + ")", values);
            }
        }
    }
}
