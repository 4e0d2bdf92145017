/*
 * Serves data-model metadata and paged data queries in two steps. query() finds a model by number,
 * type and catalog prefix, falls back to a record id, and returns its field details. getQueryId()
 * saves a query task that holds the serialized request and returns the task id as "qid".
 * queryData() takes that id, reloads the request, resolves the model and data source, and reads
 * one page of rows through getRows(). Its finally block then writes a task status back together
 * with the request that getRows() updated. So getQueryId must run before queryData, which is
 * called with the returned qid.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.database.ModelUtils;
import kd.epm.epdm.common.enums.CataLogPresetEnum;
import kd.epm.epdm.common.enums.DBTypeEnum;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDataQueryTaskEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.mservice.DataModelService;

@SDKMsService
public class DataModelServiceImpl implements DataModelService {
    /**
     * Used only by queryData to log the exception that ends a failed query.
     */
    private static final Log log = LogFactory.getLog(DataModelServiceImpl.class);

    /**
     * 查询数据模型中的字段信息
     *
     * @param params number=编码
     *               type=模型类型
     *               id:按编码未查到时使用的单据ID
     *               catalog:数据模型所在的目录（长编码），为空时取公共模型目录
     * @return 模型编码、名称及字段明细
     */
    @Override
    public Map<String, Object> query(Map<String, Object> params) {
        // The number is required, so the method throws before it builds any filter.
        String number = (String) params.get("number");
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("请传编码。", "DataModelServiceImpl_1", "epm-epbs-mservice", new Object[0]));
        }
        String type = (String) params.get("type");
        if (StringUtils.isEmpty(type)) {
            // Lists the supported types as "number:description|…" and cuts off the trailing "|".
            // For example, two types A and B give "A:a|B:b|", which becomes "A:a|B:b".
            StringBuilder msg = new StringBuilder();
            for (ResourceTypeEnum value : ResourceTypeEnum.values()) {
                msg.append(value.getNumber()).append(":").append(value.getName().getDescription()).append("|");
            }
            throw new KDBizException(String.format(ResManager.loadKDString("请传模型类型(type)，支持类型：%s。", "DataModelServiceImpl_2", "epm-epbs-mservice", new Object[0]), msg.substring(0, msg.length() - 1)));
        }
        QFilter qFilter = new QFilter("number", "=", number);
        String catalog = (String) params.get("catalog");
        // The catalog is matched by long-number prefix, so the given catalog and everything below
        // it match. An empty catalog falls back to the preset EPM_THEME catalog.
        if (StringUtils.isEmpty(catalog)) {
            qFilter.and(new QFilter("catalog.long_number", "like", CataLogPresetEnum.EPM_THEME.getLongNumber() + "%"));
        } else {
            qFilter.and(new QFilter("catalog.long_number", "like", catalog + "%"));
        }
        qFilter.and(new QFilter("type", "=", type));
        // Reads only name and details_tag, and this object is what getDataModelFields receives.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm", "name, details_tag", new QFilter[]{qFilter});
        // The fallback runs only when "id" is numeric. It drops the catalog constraint but keeps
        // number and type, so the id must still agree with both.
        if (dynamicObject == null) {
            String id = (String) params.get("id");
            if (StringUtils.isNumeric(id)) {
                qFilter = new QFilter("id", "=", D.l(id));
                qFilter.and(new QFilter("number", "=", number));
                qFilter.and(new QFilter("type", "=", type));
                dynamicObject = QueryServiceHelper.queryOne("epdm_dm", "name, details_tag", new QFilter[]{qFilter});
            }
            // The method throws when both lookups find nothing, or when the first fails and no
            // numeric id was given.
            if (dynamicObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公共模型模型集下不存在编码为%1$s类型为%2$s的数据模型。", "DataModelServiceImpl_3", "epm-epbs-mservice", new Object[0]), number, type));
            }
        }
        JSONArray jsonArray = DataModelServiceHelper.get().getDataModelFields(dynamicObject);
        Map<String, Object> data = new HashMap(16);
        data.put("number", number);
        data.put("name", dynamicObject.getString("name"));
        data.put("details", jsonArray);
        return data;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
        // The response starts as 500/ERROR, and each validation failure below replaces only the
        // message, so the code stays 500.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
        if (null == request) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelServiceImpl_4", "epm-epbs-mservice", new Object[0]));
            return response;
        }
        if (StringUtils.isEmpty(request.getModel())) {
            response.setMessage(ResManager.loadKDString("请传入要查询的模型编码", "DataModelServiceImpl_5", "epm-epbs-mservice", new Object[0]));
            return response;
        }
        if (StringUtils.isEmpty(request.getApp())) {
            response.setMessage(ResManager.loadKDString("请传入调用方应用编码", "DataModelServiceImpl_6", "epm-epbs-mservice", new Object[0]));
            return response;
        }
        // Cache defaults to "Y" before serialization, so the stored params already carry it.
        if (StringUtils.isEmpty(request.getCache())) {
            request.setCache("Y");
        }
        // The generated long id becomes both the task id and the returned qid. The task is saved
        // with status "0", action "R" and the full request as JSON in params.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(EpdmDataQueryTaskEnum.getFormId());
        long id = GlobalIdUtil.genGlobalLongId();
        task.set(EpdmDataQueryTaskEnum.id.name(), id);
        task.set(EpdmDataQueryTaskEnum.number.name(), GlobalIdUtil.genStringId());
        task.set(EpdmDataQueryTaskEnum.status.name(), "0");
        task.set(EpdmDataQueryTaskEnum.action.name(), "R");
        task.set(EpdmDataQueryTaskEnum.app.name(), request.getApp());
        task.set(EpdmDataQueryTaskEnum.params.name(), JSON.toJSONString(request));
        SaveServiceHelper.save(new DynamicObject[]{task});
        response.setMessage(ResManager.loadKDString("查询任务创建成功", "DataModelServiceImpl_7", "epm-epbs-mservice", new Object[0]));
        response.setCode(200);
        response.setData(new HashMap());
        response.getData().put("qid", id);
        return response;
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> queryData(long queryId) {
        // Status starts at "3". It becomes "1" when more pages remain and "2" on an exception. The
        // early validation returns inside the try leave it at "3", and the finally block writes it
        // in every case, even with a null request if loading fails.
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse(500, "ERROR");
        String status = "3";
        EPDMDataRequest request = null;
        try {
            // toRequest returns a list for the task, and only its first element is used.
            request = DataModelCURDServiceHelper.toRequest(queryId, EPDMDataRequest.class).get(0);
            String modelNumber = request.getModel();
            if (StringUtils.isEmpty(modelNumber)) {
                response.setMessage(ResManager.loadKDString("请传模型ID/编码。", "DataModelServiceImpl_8", "epm-epbs-mservice", new Object[0]));
                return response;
            }
            String from = null;
            DynamicObject modelObject;
            // A numeric value is treated as an id, looked up first in epdm_dm and then in the
            // EpdmDatamodelEnum form. Setting from = "epdm" marks that second source, and getRows
            // uses it to choose how the table name is resolved. A non-numeric value is looked up
            // only by number in epdm_dm.
            if (StringUtils.isNumeric(modelNumber)) {
                QFilter qFilter = new QFilter("id", "=", D.l(modelNumber));
                modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
                if (null == modelObject) {
                    modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id,number,type", new QFilter[]{qFilter});
                    from = "epdm";
                }
            } else {
                QFilter qFilter = new QFilter("number", "=", modelNumber);
                modelObject = QueryServiceHelper.queryOne("epdm_dm", "id,number,type", new QFilter[]{qFilter});
            }
            if (modelObject == null) {
                response.setMessage(String.format(ResManager.loadKDString("不存在编码为%1$s的数据模型。", "DataModelServiceImpl_9", "epm-epbs-mservice", new Object[0]), modelNumber));
                return response;
            }
            String type = modelObject.getString("type");
            // Only DataTable and DataView types, compared case-insensitively, can be queried.
            if (!ResourceTypeEnum.DataTable.getNumber().equalsIgnoreCase(type) && !ResourceTypeEnum.DataView.getNumber().equalsIgnoreCase(type)) {
                response.setMessage(String.format(ResManager.loadKDString("数据模型“%1$s”（%2$s）不支持数据查询。", "DataModelServiceImpl_10", "epm-epbs-mservice", new Object[0]), modelObject.get("number"), type));
                return response;
            }
            String linkNumber = request.getLink();
            String dbRoute = request.getDbRoute();
            // Without a route in the request, the route of the EpdmDatamodelEnum form's metadata
            // is used.
            if (StringUtils.isEmpty(dbRoute)) {
                dbRoute = MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()).getRouteKey();
            }
            DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
            AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
            if (null == ds) {
                response.setMessage(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "DataModelServiceImpl_11", "epm-epbs-mservice", new Object[0]), cfg.get("name"), cfg.get("number")));
                return response;
            }
            // The flag is true only for an Oracle data source, and it is set before
            // request.where() and getRows are called.
            request.setOraLike(DBTypeEnum.ORACLE.name().equalsIgnoreCase(ds.getType().name()));
            if (null == ds.dbRoute()) {
                ds.setDbRoute(MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()));
            }
            // getRows has to run before the pager is filled, because it sets total and lastPage on
            // the request.
            response.setData(this.getRows(request, from, modelObject.get("id"), ds));
            response.setCode(200);
            response.setMessage("OK");
            response.setWhere(request.where());
            if (null == response.getPager()) {
                response.setPager(new EPDMDataResponse.Pager());
            }
            response.getPager().setTotal(request.getTotal());
            response.getPager().setSize(request.getSize());
            response.getPager().setPage(request.getPage());
            response.getPager().setLast(request.getLastPage());
            // For example, total 25 with size 10 gives lastPage 3. Page 2 then gives status "1"
            // and page 3 gives "3". An empty result gives lastPage 0, so any page yields "3".
            if (request.getPage() >= request.getLastPage()) {
                status = "3";
            } else {
                status = "1";
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setCode(500);
            response.setMessage(e.getMessage());
            status = "2";
            return response;
        } finally {
            DataModelCURDServiceHelper.updateQueryTaskStatus(queryId, status, request, true);
        }
        return response;
    }

    /**
     * Resolves the table from the model's source. For "epdm" it reads the enum's table field;
     * otherwise ModelUtils derives it from the model and the data source.
     */
    private List<Map<String, Object>> getRows(EPDMDataRequest request, String from, Object model, AbsDataSource ds) throws SQLException {
        DynamicObject modelObject;
        String table;
        if ("epdm".equalsIgnoreCase(from)) {
            modelObject = BusinessDataServiceHelper.loadSingle(model, EpdmDatamodelEnum.getFormId());
            table = EpdmDatamodelEnum.table.getString(modelObject);
        } else {
            modelObject = BusinessDataServiceHelper.loadSingle(model, "epdm_dm");
            table = ModelUtils.getTableFromModel(modelObject, ds);
        }
        // A missing table throws, and queryData's catch turns that into a 500 response with status
        // "2".
        if (!ds.tableExists(table, null)) {
            throw new KDBizException(String.format(ResManager.loadKDString("”%s”表/视图在当前连接配置中不存在", "DataModelServiceImpl_12", "epm-epbs-mservice", new Object[0]), table));
        } else {
            // Counting happens only while total is 0, so later pages reuse the stored total. A
            // table with no matching rows is therefore recounted on every call. lastPage =
            // ceil(total/size), e.g. 25/10 gives 3.
            if (request.getTotal() == 0) {
                String where = request.where();
                String countSql = "select count(1) from " + table.toLowerCase(Locale.ROOT) + " " + where;
                request.setTotal(DbQueryUtils.count(ds, countSql));
                int lastPage = (int) Math.ceil((double) request.getTotal() / request.getSize());
                request.setLastPage(lastPage);
            }
            EPDMDataRequest.GroupEntity group = request.group();
            Map<String, Integer> fieldMap = null;
            // The requested columns become a map with the value 1 for getSelectFields. It stays
            // null when no columns are given, and ModelUtils receives that null.
            if (null != request.getSelectFields() && !request.getSelectFields().isEmpty()) {
                fieldMap = new HashMap(request.getSelectFields().size());
                for (String k : request.getSelectFields()) {
                    fieldMap.put(k, 1);
                }
            }
            String sql;
            // Without grouping, the columns come from the model, narrowed by fieldMap. With
            // grouping, the group's fields and group-by clause are used and fieldMap is ignored.
            if (null == group) {
                String selectFields = ModelUtils.getSelectFields(modelObject, from, fieldMap, null, false);
                sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields, request.where(), null, request.order(), request.getSize(), request.getPage());
            } else {
                String selectFields = group.getFields();
                sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields, request.where(), group.getGroupBy(), request.order(), request.getSize(), request.getPage());
            }
            // The request is reloaded from storage, so cache is defaulted to "Y" again before its
            // value is passed through D.x to select.
            if (StringUtils.isEmpty(request.getCache())) {
                request.setCache("Y");
            }

            return DbQueryUtils.select(ds, sql, D.x(request.getCache()));
        }
    }
}
