/*
 * Declares data-model queries. query takes a parameter map, getQueryId registers a request and
 * returns its id, and queryData fetches rows by id.
 */
package kd.epm.epdm.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.annotation.SDKMsService;

@SDKMsService
public interface DataModelService {

    Map<String, Object> query(Map<String, Object> params);

    EPDMDataResponse<List<Map<String, Object>>> queryData(long id);

    EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request);

}
