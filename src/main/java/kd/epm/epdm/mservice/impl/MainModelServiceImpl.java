/*
 * Exposes data-model operations as a microservice in which each method takes a loosely typed
 * parameter map and returns an EPDMDataResponse. Each response starts as code 500 with "ERROR" and
 * switches to 200 only after the work succeeds. create saves a model unless its number already
 * exists, then builds its table. iscReverse asks the isc service to build a table model for the
 * model's table and points the model's preset rows at the returned id. fields, delField and
 * addField query, delete and add model fields through a field helper, with writes run in new
 * transactions through TXUtils and exceptions inside the try blocks logged and reported in the
 * message.
 */
package kd.epm.epdm.mservice.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelFieldServiceHelper;
import kd.epm.epdm.business.etl.helper.MainModelServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;
import kd.epm.epdm.mservice.MainModelService;

@SDKMsService
public class MainModelServiceImpl implements MainModelService {

    private static final Log log = LogFactory.getLog(MainModelServiceImpl.class);

    @Override
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {

        // Because the response starts as 500 "ERROR", every early return and every exception path
        // reports failure without further setup.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");

        // A null or empty map returns at once with a localized message.
        if(null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "MainModelServiceImpl_1",
                    "epm-epbs-mservice", new Object[0]));
            return response;
        }

        try {
            String linkNumber = null;
            // The link is optional; when it is absent, null is passed on to createTable.
            if(params.containsKey("link") && null != params.get("link")) {
                linkNumber = (String)params.get("link");
            }
            String number = (String) params.get("number");

            DynamicObject dmObject;
            StringBuilder message = new StringBuilder();
            // An existing model number is reused rather than saved again, and this note later
            // replaces "OK" as the success message, so the caller knows the table build ran
            // against an existing model.
            if(MainModelCreateServiceHelper.exists(number)) {
                message.append(String.format(ResManager.loadKDString("模型编码[%s]已经存在，尝试建表。", "MainModelServiceImpl_2",
                        "epm-epbs-mservice", new Object[0]), number));

                dmObject = MainModelCreateServiceHelper.getDataModel(number);

            } else {

                // The model is saved in its own new transaction, separate from the one used for
                // table creation below.
                dmObject = TXUtils.requiresNewFunc((tx) -> MainModelCreateServiceHelper.saveModel(params));

            }
            // The database route key is taken from the model's own metadata and handed to
            // createTable together with the model id.
            final String dbRoute = MetadataUtil.getDBRoute(dmObject).getRouteKey();

            // This final copy lets the lambda capture the link number, since linkNumber itself is
            // assigned more than once.
            final String _linkNumber = linkNumber;
            TXUtils.requiresNew((tx) -> MainModelCreateServiceHelper.createTable(EpdmDatamodelEnum.id.getLong(dmObject),
                    _linkNumber, dbRoute));

            if(message.length() > 0) {
                response.setMessage(message.toString());
            } else {
                response.setMessage("OK");
            }
            response.setCode(200);
            response.setData(new HashMap<>());
            // The id and number are read back from the model object, so the caller gets them
            // whether the model was newly saved or already existed.
            response.getData().put("id", EpdmDatamodelEnum.id.getLong(dmObject));
            response.getData().put("number", EpdmDatamodelEnum.number.getString(dmObject));


        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // code 500 error
            response.setCode(500);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");

        String linkNumber = null;
        if (params.containsKey("link") && null != params.get("link")) {
            linkNumber = (String) params.get("link");
        }

        // The id is read before the presence check, and the empty if-branch means only a missing
        // or null model acts, by returning early.
        Long modelId = (Long) params.get("model");
        if (params.containsKey("model") && null != params.get("model")) {


        } else {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_3",
                    "epm-epbs-mservice", new Object[0]));
            return response;
        }


        // Loads the model by id; its catalog and table name feed the isc request built below.
        DynamicObject dmObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{new QFilter(EpdmDatamodelEnum.id.name(), "=", modelId)});



        // Loads the preset rows whose mainmodel is this model, selecting only id, datamodel and
        // mainmodel; their datamodel is overwritten after a successful build.
        String select = EpdmDmPresetEnum.id + "," + EpdmDmPresetEnum.datamodel + "," + EpdmDmPresetEnum.mainmodel;
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", modelId);
        DynamicObject[] dys = BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(),
                select, new QFilter[]{filter});
        // A null link config means no external link is used.
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);

        Long catalogId = EpdmDatamodelEnum.catalog.getLong(dmObject);
        String table = EpdmDatamodelEnum.table.getString(dmObject);
        // The parameter is reassigned to a fresh map that becomes the isc request, so the caller's
        // map is left unchanged.
        params = new HashMap<>(16);
        // With no link, dbLink is 0 and the table name gets the data-model form's route key as a
        // suffix; with a link, dbLink is its id and the suffix is added only when database_type
        // equals "self", ignoring case. For example, table "t_a" with route key "r1" becomes
        // "t_a@r1".
        if(null == cfg) {
            params.put("dbLink", 0);
            table += "@" + MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()).getRouteKey();


        } else {
            params.put("dbLink", cfg.getLong("id"));
            if ("self".equalsIgnoreCase(cfg.getString("database_type"))) {
                table += "@" + MetadataUtil.getDBRoute(EpdmDatamodelEnum.getFormId()).getRouteKey();
            }


        }
        params.put("tableNames", Collections.singletonList(table));
        params.put("catalog", catalogId);
        // 更新已存在的
        params.put("isUpdate", "1");
        // ｉｓｃ需要我们来源
        params.put("source_app", "epm");

        StringBuilder msg = new StringBuilder();
        try {
            // Dispatches to buildTableModel on IscResourceBuildService in the isc app, with the
            // map as its only argument; only the first map of the returned list is used.
            List<Map<String, Object>> res = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "isc", "iscx", "IscResourceBuildService", "buildTableModel", new Object[]{params});

            if(null != res && !res.isEmpty()) {

                Map<String, Object> map = res.get(0);


                Long id = (Long) map.get("id");
                // A non-null id means the build succeeded: every loaded preset row gets that id as
                // its datamodel and is saved in a new transaction, and the first result map
                // becomes the response data.
                if(id != null) {

                    for(int i = 0; i < dys.length; i++) {
                        dys[i].set(EpdmDmPresetEnum.datamodel.name(), id);
                    }

                    TXUtils.requiresNew((tx) -> SaveServiceHelper.save(dys));

                    response.setCode(200);
                    response.setMessage("OK");
                    response.setData(map);

                } else {
                    // Without an id, the error text has each "\r\n\r\n" collapsed to "\r\n" and is
                    // followed by a blank line.
                    msg.append(((String)map.get("error")).replace("\r\n\r\n", "\r\n")).append("\n\n");
                    response.setMessage(msg.toString());
                }
            } else {
                // A null or empty result from the isc call leaves code 500 with this fixed
                // message.
                response.setMessage("IscResourceBuildService#buildTableModel NULL");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(500, "ERROR");
        Long modelId ;
        if(params.containsKey("model") && null != params.get("model")) {
            modelId = (Long) params.get("model");
        } else {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_3",
                    "epm-epbs-mservice", new Object[0]));
            return response;
        }
        List<String> cols = null;
        // cols is optional; a value that is not a List is ignored and null is passed to
        // queryDetails.
        if (params.containsKey("cols") && null != params.get("cols")) {
            Object obj = params.get("cols");
            if (obj instanceof List) {
                cols = (List<String>)obj;
            }
        }

        try {
            response.setData(MainModelFieldServiceHelper.queryDetails(modelId, cols));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    @Override
    public EPDMDataResponse<String> delField(Map<String, Object> params) {
        EPDMDataResponse<String> response = new EPDMDataResponse<>(500, "ERROR");
        Long modelId;
        if(params.containsKey("model") && null != params.get("model")) {
            modelId = (Long) params.get("model");
        } else {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_3",
                    "epm-epbs-mservice", new Object[0]));
            return response;
        }

        String field;
        if(params.containsKey("field") && null != params.get("field")) {
            field = (String) params.get("field");
        } else {
            response.setMessage(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_4",
                    "epm-epbs-mservice", new Object[0]));
            return response;
        }

        try {
            // The delete runs in a new transaction, and on success the response echoes the field
            // name.
            TXUtils.requiresNew((tx) -> MainModelFieldServiceHelper.delete(modelId, field));
            response.setData(field);
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>(500, "ERROR");

        String linkNumber = null;
        if (params.containsKey("link") && null != params.get("link")) {
            linkNumber = (String) params.get("link");
        }

        // Same pattern as iscReverse: the model id is read first, and only its absence is acted
        // on.
        Long modelId = (Long)params.get("model");
        if (params.containsKey("model") && null != params.get("model")) {


        } else {
            response.setMessage(ResManager.loadKDString("模型参数不能为空。", "MainModelServiceImpl_3",
                    "epm-epbs-mservice", new Object[0]));
            return response;
        }

        // The optional dbRoute and link number are passed to the helper unchanged, null when
        // absent.
        String dbRoute = null;
        if (params.containsKey("dbRoute") && null != params.get("dbRoute")) {
            dbRoute = (String) params.get("dbRoute");
        }

        Map<String, Object> field = null;
        // Only a Map value is accepted as the field definition; anything else leaves it null.
        if (params.containsKey("field") && null != params.get("field")) {
            Object obj = params.get("field");
            if (obj instanceof Map) {
                field = (Map<String, Object>)obj;
            }
        }

        try {

            final String _linkNumber = linkNumber;
            final String _dbRoute = dbRoute;
            final Map<String, Object> _field = field;
            DynamicObject dy = TXUtils.requiresNewFunc((tx) -> MainModelFieldServiceHelper.add(modelId, _linkNumber, _dbRoute, _field));
            // The object returned by add is turned into a plain map through the preset enum's
            // getMap.
            response.setData(EpdmDmPresetEnum.get().getMap(dy));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }
        return response;
    }
}
