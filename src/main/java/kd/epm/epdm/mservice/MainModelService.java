/*
 * Declares main-model operations that each take a parameter map and return an EPDMDataResponse.
 * These cover creating, iscReverse, listing fields, adding a field and deleting a field.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

public interface MainModelService {

    EPDMDataResponse<Map<String, Object>> create(Map<String, Object> map);

    EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> map);

    /**
     * @param params 唯一性参数
     * @desc 获取字段列表
     */
    EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params);

    /**
     * @param params 唯一性参数
     * @desc 删除字段信息
     */
    EPDMDataResponse<String> delField(Map<String, Object> params);

    /**
     * @desc 新增字段信息
     */
    EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params);

}
