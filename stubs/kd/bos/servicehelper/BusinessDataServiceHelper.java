package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data service, over QueryServiceHelper.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        // A flat query by id, not the platform's full entity load.
        return QueryServiceHelper.queryOne(entity, "*", new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters).toArray(new DynamicObject[0]);
    }
}
