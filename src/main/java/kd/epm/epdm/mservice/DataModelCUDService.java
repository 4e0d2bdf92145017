package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

/**
 * Write operations are keyed by the CUDid returned from createCUDid or createMultCUDid. actionMult
 * runs several operations under one id.
 */
public interface DataModelCUDService {

    EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest cudRequest);

    /**
     * @param map 数据参数
     * @desc 新增数据, 接收的数据格式　{"CUDid":xxx, "rows":[{xx},{xx}]}
     */
    EPDMDataResponse<Map<String, Object>> create(Map<String, Object> map);

    /**
     * @param map 数据参数
     * @desc 修改数据, 接收的数据格式　{"CUDid":xxx, "row":{xx}}
     */
    EPDMDataResponse<Map<String, Object>> update(Map<String, Object> map);

    /**
     * @param map 唯一性参数
     * @desc 删除数据, 接收的数据格式　{"CUDid":xxx}
     */
    EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> map);

    EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> cudRequests);

    EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> params);
}
