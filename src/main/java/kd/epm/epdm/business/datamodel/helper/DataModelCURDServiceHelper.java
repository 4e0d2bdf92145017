/*
 * Stores epdm data requests as task rows and runs inserts, updates and deletes on a data model's
 * table. createCUDid and createMultCUDid store a request or a batch as JSON in a task with status
 * "0". toRequest parses that JSON back, and updateQueryTaskStatus changes the status and may
 * advance the stored request's page. The write methods resolve a data source from the request's
 * link and route and a table from its model. They then run SQL through DbQueryUtils and return the
 * affected row count under "count".
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.database.ModelUtils;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * Query and write tasks, and the writes on a data model's table.
 */
public class DataModelCURDServiceHelper {

    /**
     * The task stores the request's action upper-cased, so "u" is saved as "U".
     */
    public static long createCUDid(EPDMCUDRequest request) {
        return saveTask(request.getAction(), request.getApp(), JSON.toJSONString(request));
    }

    /** One task for a batch; its params are the JSON array of the requests. */
    public static long createMultCUDid(List<EPDMCUDRequest> requests) {
        // The batch takes its app from the first request, so an empty list throws
        // IndexOutOfBoundsException. The task action is stored as "M".
        return saveTask("M", requests.get(0).getApp(), JSON.toJSONString(requests));
    }

    /** The request, or the batch's requests, of a task. */
    public static <T> List<T> toRequest(Long id, Class<T> type) {
        DynamicObject task = QueryServiceHelper.queryOne(EpdmDataQueryTaskEnum.getFormId(), EpdmDataQueryTaskEnum.params.name(),
                new QFilter[]{new QFilter(EpdmDataQueryTaskEnum.id.name(), "=", id)});
        if (task == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("任务%s不存在。", "DataModelCURDServiceHelper_1", "epm-epbs-mservice", new Object[0]), id));
        }
        String params = task.getString(EpdmDataQueryTaskEnum.params.name());
        // An array, as createMultCUDid stores, is parsed as a list. An object, as createCUDid and
        // updateQueryTaskStatus store, becomes a one-element list.
        return params.startsWith("[") ? JSON.parseArray(params, type) : Collections.singletonList(JSON.parseObject(params, type));
    }

    /**
     * Inserts each row separately with its own column list, so rows may carry different keys.
     * keySet and values of one map iterate in the same order, so the placeholders line up with the
     * columns. The count is the sum of affected rows: three single-row inserts give 3, and an
     * empty list gives 0.
     */
    public static Map<String, Object> create(EPDMCUDRequest request, Long CUDid, List<Map<String, Object>> rows) {
        AbsDataSource ds = getDataSource(request);
        String table = getTable(request.getModel());
        int count = 0;
        for (Map<String, Object> row : rows) {
            count += DbQueryUtils.execute(ds, "insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                    + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
        }
        return result(count);
    }

    /** Sets the row's values on the rows that the request's filter selects. */
    public static Map<String, Object> update(EPDMCUDRequest request, Long CUDid, Map<String, Object> row) {
        // Builds the set clause from the keys: keys a and b give "a = ?, b = ?". With an empty
        // filter, where() is "" and every row of the table is updated.
        String set = String.join(" = ?, ", row.keySet()) + " = ?";
        return result(DbQueryUtils.execute(getDataSource(request), "update " + getTable(request.getModel()) + " set " + set + " "
                + request.where(), row.values().toArray()));
    }

    /** Deletes the rows that the request's filter selects. */
    public static Map<String, Object> delete(EPDMCUDRequest request, Long CUDid) {
        // As with update, an empty filter makes where() return "", so every row of the table is
        // deleted.
        return result(DbQueryUtils.execute(getDataSource(request), "delete from " + getTable(request.getModel()) + " " + request.where()));
    }

    /**
     * Sets the task's status. With saveRequest the request is stored too, moved to its next page
     * while the status is "1".
     */
    public static void updateQueryTaskStatus(Long id, String status, EPDMDataRequest request, boolean saveRequest) {
        // An unknown id returns without change, unlike toRequest, which throws.
        DynamicObject task = QueryServiceHelper.queryOne(EpdmDataQueryTaskEnum.getFormId(), EpdmDataQueryTaskEnum.id.name(),
                new QFilter[]{new QFilter(EpdmDataQueryTaskEnum.id.name(), "=", id)});
        if (task == null) {
            return;
        }
        task.set(EpdmDataQueryTaskEnum.status.name(), status);
        if (saveRequest && request != null) {
            // Status "1" advances the page before saving, so a request at page 2 is stored as page
            // 3. The caller's request object is changed as well.
            if ("1".equals(status)) {
                request.setPage(request.getPage() + 1);
            }
            task.set(EpdmDataQueryTaskEnum.params.name(), JSON.toJSONString(request));
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * New tasks start at status "0". The number is a second generated id, so it is always greater
     * than the id.
     */
    private static long saveTask(String action, String app, String params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
        long id = GlobalIdUtil.genGlobalLongId();
        task.set(EpdmDataQueryTaskEnum.id.name(), id);
        task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
        task.set(EpdmDataQueryTaskEnum.status.name(), "0");
        task.set(EpdmDataQueryTaskEnum.action.name(), action.toUpperCase());
        task.set(EpdmDataQueryTaskEnum.app.name(), app);
        task.set(EpdmDataQueryTaskEnum.params.name(), params);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return id;
    }

    /** The request's link, else the platform database on its route or the data models' route. */
    private static AbsDataSource getDataSource(EPDMDataRequest request) {
        String dbRoute = request.getDbRoute();
        // When the request names no route, the route of the main data model form is used. The link
        // is passed on as given, even when empty.
        if (StringUtils.isEmpty(dbRoute)) {
            dbRoute = MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()).getRouteKey();
        }
        return MainModelServiceHelper.getDataSource(request.getLink(), dbRoute);
    }

    /** The table of the epdm_dm data model of that number or id, or of the main model of that id. */
    private static String getTable(String model) {
        // An all-digit model is looked up by id and any other text by number, so "1024" is treated
        // as an id and "sales_dm" as a number.
        QFilter filter = StringUtils.isNumeric(model) ? new QFilter("id", "=", Long.valueOf(model)) : new QFilter("number", "=", model);
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "number,table", new QFilter[]{filter});
        if (dm != null) {
            return ModelUtils.getTableFromModel(dm, null);
        }
        // The main model fallback applies only to numeric input. A non-numeric model that matches
        // no epdm_dm row goes straight to the error.
        DynamicObject mainModel = StringUtils.isNumeric(model) ? QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                EpdmDatamodelEnum.table.name(), new QFilter[]{filter}) : null;
        if (mainModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelServiceImpl_9", "epm-epbs-mservice", new Object[0]), model));
        }
        return EpdmDatamodelEnum.table.getString(mainModel);
    }

    private static Map<String, Object> result(int count) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("count", count);
        return result;
    }
}
