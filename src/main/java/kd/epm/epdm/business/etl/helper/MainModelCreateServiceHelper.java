/*
 * Creates main data models and their tables. saveModel checks the parameter map, resolves the
 * catalog and saves the model with its field rows in one call. createTable later loads the saved
 * model and its field rows by the model id and issues a create table statement on the resolved
 * data source. exists and getDataModel look a model up by number.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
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
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DbQueryUtils;
import kd.epm.epdm.common.enums.CataLogPresetEnum;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epdm.common.enums.form.EpdmDmPresetEnum;

public class MainModelCreateServiceHelper {

    /**
     * Runs the same query as getDataModel and tests only whether a row came back.
     */
    public static boolean exists(String number) {
        return getDataModel(number) != null;
    }

    public static DynamicObject getDataModel(String number) {
        return QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{new QFilter(EpdmDatamodelEnum.number.name(), "=", number)});
    }

    /**
     * Saves a main model from number, name, table, an optional type (DataTable by default), the
     * long number of its catalog (the public one by default) and its fields.
     */
    public static DynamicObject saveModel(Map<String, Object> params) {
        // Both values are cast to String, so a non-string value throws ClassCastException. A
        // missing or empty number or table stops the save with a localized error.
        if (StringUtils.isEmpty((String) params.get("number")) || StringUtils.isEmpty((String) params.get("table"))) {
            throw new KDBizException(ResManager.loadKDString("模型编码和表名不能为空。", "MainModelCreateServiceHelper_1", "epm-epbs-mservice", new Object[0]));
        }
        String catalog = (String) params.get("catalog");
        if (StringUtils.isEmpty(catalog)) {
            catalog = CataLogPresetEnum.EPM_THEME.getLongNumber();
        }
        // The catalog is found by its long number, not by id. An unknown one throws before
        // anything is saved.
        DynamicObject catalogObject = QueryServiceHelper.queryOne("epdm_catalog", "id", new QFilter[]{new QFilter("long_number", "=", catalog)});
        if (catalogObject == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("目录%s不存在。", "MainModelCreateServiceHelper_2", "epm-epbs-mservice", new Object[0]), catalog));
        }
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(EpdmDatamodelEnum.getFormId());
        // The id is generated here so that the field rows can point at the model before either is
        // saved.
        long id = GlobalIdUtil.genGlobalLongId();
        model.set(EpdmDatamodelEnum.id.name(), id);
        model.set(EpdmDatamodelEnum.number.name(), params.get("number"));
        model.set(EpdmDatamodelEnum.name.name(), params.get("name"));
        // Only a missing type defaults to DataTable. An empty string is stored as given.
        model.set(EpdmDatamodelEnum.type.name(), params.get("type") == null ? ResourceTypeEnum.DataTable.getNumber() : params.get("type"));
        model.set(EpdmDatamodelEnum.catalog.name(), catalogObject.getLong("id"));
        model.set(EpdmDatamodelEnum.table.name(), params.get("table"));
        List<DynamicObject> rows = new ArrayList<>();
        rows.add(model);
        // fields is optional, and any value other than a List adds no field rows. Each element
        // must be a map, or the cast fails.
        if (params.get("fields") instanceof List) {
            for (Object field : (List<?>) params.get("fields")) {
                rows.add(MainModelFieldServiceHelper.newField(id, (Map<String, Object>) field));
            }
        }
        // The model and its fields go in one save call, with the model first.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return model;
    }

    /**
     * Builds the model's table with its fields as columns, on the link or else the platform's
     * route, unless the table is there.
     */
    public static void createTable(long id, String linkNumber, String dbRoute) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(id, EpdmDatamodelEnum.getFormId());
        AbsDataSource ds = MainModelServiceHelper.getDataSource(linkNumber, dbRoute);
        String table = EpdmDatamodelEnum.table.getString(model);
        // An existing table is left as is, even when its columns differ from the model's fields.
        // Calling this twice therefore creates the table once.
        if (ds.tableExists(table, null)) {
            return;
        }
        List<String> columns = new ArrayList<>();
        // The field rows are those whose mainmodel points at this id, as saveModel links them.
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", id);
        for (DynamicObject field : BusinessDataServiceHelper.load(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(), new QFilter[]{filter})) {
            columns.add(MainModelFieldServiceHelper.column(field));
        }
        // Each field gives one column definition, and the definitions are joined by commas inside
        // the parentheses.
        DbQueryUtils.execute(ds, "create table " + table + " (" + String.join(", ", columns) + ")");
    }
}
