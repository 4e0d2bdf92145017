/*
 * Writes data-model rows through a two-step protocol. First a caller registers a task with
 * createCUDid or createMultCUDid; validityRequest checks each request, and the caller gets back a
 * CUDid. Later calls carry that CUDid with their rows. create, update and delete delegate to the
 * *Local helpers, which load the stored request by CUDid when none is passed in. actionMult runs
 * every stored request of one task inside a new transaction and records the task status before and
 * after. Every public method returns an EPDMDataResponse that starts as 500/"ERROR" and switches
 * to 200 only on success. Errors raised inside their try blocks come back as the message instead
 * of being thrown.
 */
package kd.epm.epdm.mservice.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelCURDServiceHelper;
import kd.epm.epdm.mservice.DataModelCUDService;

@SDKMsService
public class DataModelCUDServiceImpl implements DataModelCUDService {

    @Override
    public EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest cudRequest) {
        // The 500 code stays for any early return or caught exception; only the success path below
        // sets 200.
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
        try {
            // Validation runs before creation, so an invalid request never produces a task id. Its
            // KDBizException message becomes the response message.
            validityRequest(cudRequest);
            long id = DataModelCURDServiceHelper.createCUDid(cudRequest);
            response.setMessage(ResManager.loadKDString("任务创建成功", "DataModelCUDServiceImpl_1", "epm-epbs-mservice", new Object[0]));
            response.setCode(200);
            response.setData(new HashMap<>());
            // Later create, update, delete and actionMult calls must send this value under the
            // same "CUDid" key.
            response.getData().put("CUDid", id);
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> map) {
        // No request is passed here, so createLocal loads the first stored request for the map's
        // CUDid.
        return createLocal(map);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> update(Map<String, Object> map) {
        return updateLocal(map);
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> map) {
        return deleteLocal(map);
    }

    @Override
    public EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params) {
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse(500, "ERROR");

        // A null or empty list returns before any CUDid is known, so no task status is written.
        if (null == params || params.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epbs-mservice", new Object[0]));
            return response;
        }

        // The first non-null CUDid found among the params is kept and later ones are ignored, so
        // all params are treated as one task. status holds the final value written in finally: "3"
        // on success, "2" on failure.
        Long CUDid = null;
        String status = "3";

        try {
            // Params are indexed by pkey to match the stored requests. If two params share a pkey,
            // the later one replaces the earlier.
            Map<String, Map<String, Object>> mapParams = new HashMap<>(16);
            for (Map<String, Object> param : params) {
                if (null == CUDid) {
                    CUDid = (Long) param.get("CUDid");
                }
                // A missing or null pkey aborts the whole batch before any status change. A
                // non-String pkey fails on the cast and is reported the same way.
                if (param.containsKey("pkey") && null != param.get("pkey")) {
                    String pKey = (String) param.get("pkey");
                    mapParams.put(pKey, param);
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数%s不存在参数建pkey", "DataModelCUDServiceImpl_3", "epm-epbs-mservice", new Object[0]), JSON.toJSONString(param)));
                }
            }

            // The actions come from the stored task, not from the params. Each stored request's
            // pkey selects the param that supplies its data.
            List<EPDMCUDRequest> requests = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class);

            for (EPDMCUDRequest req : requests) {
                req.status("0");
                // Every C and U request is checked for a "rows" or "row" payload before any write,
                // so a missing payload fails the batch before the status becomes "1". A pkey with
                // no matching param fails here with the empty-parameter message. D requests need
                // no payload.
                if ("C".equalsIgnoreCase(req.getAction()) || "U".equalsIgnoreCase(req.getAction())) {
                    validityParams(mapParams.get(req.getPkey()), "rows", "row");
                }
            }

            List<Map<String, Object>> resList = new ArrayList<>(16);
            // The "1" status is written in its own new transaction before the batch starts, so it
            // is committed separately from the batch work.
            updateQueryTaskStatus(CUDid, "1");

            // All actions run in one new transaction. The first non-200 result throws out of the
            // lambda to the outer catch, so response keeps 500 with that message and status
            // becomes "2".
            TXUtils.requiresNew((tx) -> {
                for (EPDMCUDRequest req : requests) {
                    switch (req.getAction().toUpperCase()) {
                        case "C":
                            // The request object is passed in, so createLocal uses it as is and
                            // does not look the task up again.
                            EPDMDataResponse<Map<String, Object>> cResponse = createLocal(mapParams.get(req.getPkey()), req);
                            if (cResponse.getCode() != 200) {
                                throw new KDBizException(cResponse.getMessage());
                            }
                            // Each result is tagged with its pkey so the caller can match results
                            // to inputs.
                            cResponse.getData().put("pkey", req.getPkey());
                            resList.add(cResponse.getData());
                            break;
                        case "U":
                            EPDMDataResponse<Map<String, Object>> uResponse = updateLocal(mapParams.get(req.getPkey()), req);
                            if (uResponse.getCode() != 200) {
                                throw new KDBizException(uResponse.getMessage());
                            }
                            uResponse.getData().put("pkey", req.getPkey());
                            resList.add(uResponse.getData());
                            break;
                        case "D":
                            EPDMDataResponse<Map<String, Object>> dResponse = deleteLocal(mapParams.get(req.getPkey()), req);
                            if (dResponse.getCode() != 200) {
                                throw new KDBizException(dResponse.getMessage());
                            }
                            dResponse.getData().put("pkey", req.getPkey());
                            resList.add(dResponse.getData());
                            break;
                        // Actions other than C, U or D add nothing to resList.
                        default:
                    }
                }
            });
            // resList follows the order of the stored requests, not the order of params. Data is
            // set only after every action succeeded, so a failed batch returns no partial list.
            response.setData(resList);
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setMessage(e.getMessage());
            status = "2";
        } finally {
            // The final status is written only when some param supplied a CUDid.
            if (null != CUDid) {
                updateQueryTaskStatus(CUDid, status);
            }
        }
        return response;
    }

    @Override
    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> cudRequests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
        if (null == cudRequests || cudRequests.isEmpty()) {
            response.setMessage(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epbs-mservice", new Object[0]));
            return response;
        }

        try {
            // Every request is validated before anything is created, so one invalid request stops
            // the whole batch with no task made.
            for (EPDMCUDRequest request : cudRequests) {
                validityRequest(request);
            }
            // All requests are stored under one new transaction and share the single CUDid
            // returned.
            long id = TXUtils.requiresNewFunc(tx -> DataModelCURDServiceHelper.createMultCUDid(cudRequests));
            response.setMessage(ResManager.loadKDString("任务创建成功", "DataModelCUDServiceImpl_1", "epm-epbs-mservice", new Object[0]));
            response.setCode(200);
            response.setData(new HashMap<>());
            response.getData().put("CUDid", id);
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * The optional request comes from actionMult. When it is omitted, the task's first stored
     * request is loaded by CUDid.
     */
    private EPDMDataResponse<Map<String, Object>> createLocal(Map<String, Object> map, EPDMCUDRequest... cudRequests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
        try {
            // This throws when the map is null, when CUDid is empty, or when "rows" is missing or
            // null. The catch below turns it into the message.
            validityParams(map, "rows");
            // "rows" must be a List; any other type returns 500 with the "please pass data"
            // message.
            if (map.get("rows") instanceof List) {
                // CUDid must arrive as a Long. Another numeric type fails the cast and is reported
                // as the error message.
                Long CUDid = (Long) map.get("CUDid");
                List<Map<String, Object>> rows = (List<Map<String, Object>>) map.get("rows");
                // An empty list is rejected before any request lookup or write.
                if (rows.isEmpty()) {
                    response.setMessage(ResManager.loadKDString("传入的数据列表为空。", "DataModelCUDServiceImpl_4", "epm-epbs-mservice", new Object[0]));
                    return response;
                }
                EPDMCUDRequest cudRequest;
                if (null == cudRequests || cudRequests.length == 0) {
                    // Only the first of the task's stored requests is used. A task with no stored
                    // requests fails here and is reported through the catch.
                    cudRequest = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
                } else {
                    cudRequest = cudRequests[0];
                }

                response.setData(DataModelCURDServiceHelper.create(cudRequest, CUDid, rows));
                response.setCode(200);
                response.setMessage("OK");
            } else {
                response.setMessage(ResManager.loadKDString("请传入写入的数据", "DataModelCUDServiceImpl_5", "epm-epbs-mservice", new Object[0]));
            }
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    private EPDMDataResponse<Map<String, Object>> updateLocal(Map<String, Object> map, EPDMCUDRequest... cudRequests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
        try {
            // Only a "row" key satisfies this check, so a map carrying "rows" alone is rejected.
            validityParams(map, "row");
            // Update takes a single row as a Map, unlike create, which takes a List of rows.
            if (map.get("row") instanceof Map) {
                Long CUDid = (Long) map.get("CUDid");
                Map<String, Object> row = (Map<String, Object>) map.get("row");
                if (row.isEmpty()) {
                    response.setMessage(ResManager.loadKDString("传入的数据列表为空。", "DataModelCUDServiceImpl_4", "epm-epbs-mservice", new Object[0]));
                    return response;
                }
                EPDMCUDRequest cudRequest;
                if (null == cudRequests || cudRequests.length == 0) {
                    cudRequest = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
                } else {
                    cudRequest = cudRequests[0];
                }
                response.setData(DataModelCURDServiceHelper.update(cudRequest, CUDid, row));
                response.setCode(200);
                response.setMessage("OK");
            } else {
                response.setMessage(ResManager.loadKDString("请传入写入的数据", "DataModelCUDServiceImpl_5", "epm-epbs-mservice", new Object[0]));
            }
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    private EPDMDataResponse<Map<String, Object>> deleteLocal(Map<String, Object> map, EPDMCUDRequest... cudRequests) {
        EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse(500, "ERROR");
        try {
            // Unlike create and update, there is no payload check; only CUDid is read. A null map
            // fails inside the try and is returned as a 500 response.
            Long CUDid = (Long) map.get("CUDid");
            EPDMCUDRequest cudRequest;
            if (null == cudRequests || cudRequests.length == 0) {
                cudRequest = DataModelCURDServiceHelper.toRequest(CUDid, EPDMCUDRequest.class).get(0);
            } else {
                cudRequest = cudRequests[0];
            }
            response.setData(DataModelCURDServiceHelper.delete(cudRequest, CUDid));
            response.setCode(200);
            response.setMessage("OK");
        } catch (Exception e) {
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * Requires a non-null map, a CUDid that is non-empty once converted by D.s, and at least one
     * of the given keys with a non-null value. With keys "rows" and "row", {CUDid:5, row:{...}}
     * passes and {CUDid:5} fails.
     */
    private void validityParams(Map<String, Object> map, String... keys) {
        if (null == map) {
            throw new KDBizException(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epbs-mservice", new Object[0]));
        }
        if (StringUtils.isEmpty(D.s(map.get("CUDid")))) {
            throw new KDBizException(ResManager.loadKDString("请传入授权ID", "DataModelCUDServiceImpl_6", "epm-epbs-mservice", new Object[0]));
        }

        boolean find = false;
        for (String key : keys) {
            if (null != key && map.containsKey(key) && null != map.get(key)) {
                find = true;
            }
        }

        if (!find) {
            throw new KDBizException(ResManager.loadKDString("请传入写入的数据", "DataModelCUDServiceImpl_5", "epm-epbs-mservice", new Object[0]));
        }
    }

    /**
     * Requires a request with non-empty model, app and action. Action must be C, U or D in any
     * case: "c" passes and "R" fails.
     */
    private void validityRequest(EPDMCUDRequest request) {
        if (null == request) {
            throw new KDBizException(ResManager.loadKDString("查询参数不能为空", "DataModelCUDServiceImpl_2", "epm-epbs-mservice", new Object[0]));
        }

        if (StringUtils.isEmpty(request.getModel())) {
            throw new KDBizException(ResManager.loadKDString("请传入要查询的模型编码", "DataModelCUDServiceImpl_7", "epm-epbs-mservice", new Object[0]));
        }

        if (StringUtils.isEmpty(request.getApp())) {
            throw new KDBizException(ResManager.loadKDString("请传入调用方应用编码", "DataModelCUDServiceImpl_8", "epm-epbs-mservice", new Object[0]));
        }

        if (StringUtils.isEmpty(request.getAction())) {
            throw new KDBizException(ResManager.loadKDString("请传入操作类型", "DataModelCUDServiceImpl_9", "epm-epbs-mservice", new Object[0]));
        }

        if (!request.getAction().equalsIgnoreCase("C") && !request.getAction().equalsIgnoreCase("U") && !request.getAction().equalsIgnoreCase("D")) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务不支持操作类型[%s]", "DataModelCUDServiceImpl_10", "epm-epbs-mservice", new Object[0]), request.getAction()));
        }
    }


    /**
     * Each status write runs in its own new transaction, separate from the batch transaction, and
     * passes null and false as the helper's remaining arguments.
     */
    private void updateQueryTaskStatus(Long CUDid, String status) {
        TXUtils.requiresNew((tx) -> DataModelCURDServiceHelper.updateQueryTaskStatus(CUDid, status, null, false));
    }
}
