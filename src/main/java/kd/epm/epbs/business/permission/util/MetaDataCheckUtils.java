/*
 * Collects and stores custom metadata for this project's apps. scanData reads meta_entity for each
 * app in AppTypeEnum and groups entity numbers by app id and ISV. syncDB takes that map and writes
 * one epbs_metacheck row per app and ISV pair.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class MetaDataCheckUtils {

    /**
     * App id to ISV to entity numbers of the metadata that the platform holds for this project's
     * apps, leaving out the platform's own ISV.
     */
    public static Map<String, Map<String, List<String>>> scanData() {
        // This is read from the epbs app's app_conf.properties. When the key is absent it is null,
        // and no ISV is left out.
        String platformIsv = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppId(), AppConfigPropEnum.PLATFORM_ISV);
        // The TreeMaps keep app ids and ISVs sorted, so syncDB builds its rows in sorted order.
        Map<String, Map<String, List<String>>> data = new TreeMap<>();
        for (AppTypeEnum app : AppTypeEnum.values()) {
            QFilter filter = new QFilter("app", "=", app.getAppId());
            for (DynamicObject entity : BusinessDataServiceHelper.load("meta_entity", "number,isv", new QFilter[]{filter})) {
                String isv = entity.getString("isv");
                if (!isv.equals(platformIsv)) {
                    // An app gets a key only when it has at least one entity outside the platform
                    // ISV. An app whose metadata all belongs to the platform is absent from the
                    // result.
                    data.computeIfAbsent(app.getAppId(), k -> new TreeMap<>()).computeIfAbsent(isv, k -> new ArrayList<>())
                            .add(entity.getString("number"));
                }
            }
        }
        return data;
    }

    /**
     * Stores the map, a row for each app and ISV with its entity numbers.
     */
    public static void syncDB(Map<String, Map<String, List<String>>> data) {
        List<DynamicObject> rows = new ArrayList<>();
        data.forEach((app, isvs) -> isvs.forEach((isv, entities) -> {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_metacheck");
            row.set("id", GlobalIdUtil.genGlobalLongId());
            row.set("app", app);
            row.set("isv", isv);
            // The numbers are joined with commas and no spaces. For example, ["a_bill", "a_list"]
            // becomes "a_bill,a_list".
            row.set("entities", String.join(",", entities));
            rows.add(row);
        }));
        // All rows are saved in one call. This method deletes no earlier rows, so each run adds a
        // new set.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
