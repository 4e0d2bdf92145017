package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

public class DataModelServiceHelper {

    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    /**
     * The fields of an epdm_dm data model, each with number, name, datatype and length, from its
     * details_tag.
     */
    public JSONArray getDataModelFields(DynamicObject dm) {
        String details = dm.getString("details_tag");
        return StringUtils.isEmpty(details) ? new JSONArray() : JSONArray.parseArray(details);
    }
}
