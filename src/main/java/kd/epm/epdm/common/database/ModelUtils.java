package kd.epm.epdm.common.database;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;

public class ModelUtils {

    /**
     * The table of an epdm_dm data model: its table, else its number.
     */
    public static String getTableFromModel(DynamicObject dm, AbsDataSource ds) {
        String table = dm.getString("table");
        return StringUtils.isEmpty(table) ? dm.getString("number") : table;
    }

    /**
     * The columns of a data model, or from "epdm" of a main model, that fieldMap names (all when
     * it is null), each after alias and a dot when there is an alias; "*" when none is left.
     */
    public static String getSelectFields(DynamicObject model, String from, Map<String, Integer> fieldMap, String alias,
                                         boolean distinct) {
        StringBuilder select = new StringBuilder();
        if ("epdm".equalsIgnoreCase(from)) {
            QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", model.get("id"));
            for (DynamicObject field : BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.number.name(), new QFilter[]{filter})) {
                appendField(select, field.getString("number"), fieldMap, alias);
            }
        } else {
            for (Object field : DataModelServiceHelper.get().getDataModelFields(model)) {
                appendField(select, ((JSONObject) field).getString("number"), fieldMap, alias);
            }
        }
        return select.length() == 0 ? "*" : (distinct ? "distinct " : "") + select;
    }

    private static void appendField(StringBuilder select, String field, Map<String, Integer> fieldMap, String alias) {
        if (fieldMap == null || fieldMap.containsKey(field)) {
            select.append(select.length() > 0 ? ", " : "").append(alias == null ? "" : alias + ".").append(field);
        }
    }
}
