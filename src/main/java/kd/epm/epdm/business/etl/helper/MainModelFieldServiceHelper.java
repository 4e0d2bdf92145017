/*
 * Reads, deletes and adds the field rows (epdm_dm_preset) of a main model; adding a field also
 * puts a matching column on the model's own table. queryDetails and delete work only on the preset
 * rows, through the ORM load and a raw delete on the form's route. add first checks the field map
 * and the model. It then builds the row with newField and saves it. Finally it turns that saved
 * row into a column definition with column, for an alter table run on the data source that
 * MainModelServiceHelper resolves from the link number and route.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * The fields of a main model, epdm_dm_preset rows.
 */
public class MainModelFieldServiceHelper {

    /** The model's fields, with the properties that cols names, or all. */
    public static List<Map<String, Object>> queryDetails(Long id, List<String> cols) {
        // With cols null, every property of the preset form is loaded, joined as
        // "id,mainmodel,datamodel,number,name,datatype,length"; given names are joined the same
        // way, so each must be a property of epdm_dm_preset.
        String select = cols == null ? EpdmDmPresetEnum.get().selectFields() : String.join(",", cols);
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", id);
        List<Map<String, Object>> details = new ArrayList<>();
        // Each loaded row becomes its own values map, in load order; a model without fields gives
        // an empty list.
        for (DynamicObject field : BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(), select, new QFilter[]{filter})) {
            details.add(field.getValues());
        }
        return details;
    }

    public static void delete(Long id, String field) {
        // Only the preset row matching both model id and number is removed; the column on the
        // model's table is left as it is, and an unknown pair deletes nothing.
        DB.execute(MetadataUtil.getDBRoute(EpdmDmPresetEnum.getFormId()), "delete from t_epdm_dm_preset where fmainmodel = ? and fnumber = ?", id, field);
    }

    /**
     * Saves the field and adds its column to the model's table, on the link or else on dbRoute,
     * by default the model's route.
     */
    public static DynamicObject add(Long id, String linkNumber, String dbRoute, Map<String, Object> field) {
        if (field == null) {
            throw new KDBizException(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_4", "epm-epbs-mservice", new Object[0]));
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(id, EpdmDatamodelEnum.getFormId());
        if (model == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("模型%s不存在。", "MainModelFieldServiceHelper_1", "epm-epbs-mservice", new Object[0]), id));
        }
        DynamicObject row = newField(id, field);
        SaveServiceHelper.save(new DynamicObject[]{row});
        // With no dbRoute, the route key comes from the model's entity name before the first "_",
        // so epdm_datamodel gives epdm.
        String route = dbRoute == null ? MetadataUtil.getDBRoute(model).getRouteKey() : dbRoute;
        // The row is saved before the column is added, and the column is built from that saved
        // row: number "amount", datatype "varchar" and length 9 give "alter table <the model's
        // table> add column amount varchar(9)".
        DbQueryUtils.execute(MainModelServiceHelper.getDataSource(linkNumber, route),
                "alter table " + EpdmDatamodelEnum.table.getString(model) + " add column " + column(row));
        return row;
    }

    /** A new field row of the model from number, name, datatype and length. */
    static DynamicObject newField(long modelId, Map<String, Object> field) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
        row.set(EpdmDmPresetEnum.id.name(), GlobalIdUtil.genGlobalLongId());
        row.set(EpdmDmPresetEnum.mainmodel.name(), modelId);
        // Only these four properties are copied from the map, so a key missing from it sets that
        // property to null.
        for (EpdmDmPresetEnum property : new EpdmDmPresetEnum[]{EpdmDmPresetEnum.number, EpdmDmPresetEnum.name, EpdmDmPresetEnum.datatype, EpdmDmPresetEnum.length}) {
            row.set(property.name(), field.get(property.name()));
        }
        return row;
    }

    /** The column definition of a field, such as "amount decimal(18)". */
    static String column(DynamicObject field) {
        // A length of 0 or less adds no parentheses, so number "remark" with datatype "text" gives
        // "remark text".
        long length = EpdmDmPresetEnum.length.getLong(field);
        return EpdmDmPresetEnum.number.getString(field) + " " + EpdmDmPresetEnum.datatype.getString(field) + (length > 0 ? "(" + length + ")" : "");
    }
}
