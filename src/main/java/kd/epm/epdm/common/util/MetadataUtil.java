package kd.epm.epdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;

public class MetadataUtil {

    /**
     * The route of a form is its id before the first "_": epdm_datamodel is on route epdm.
     */
    public static DBRoute getDBRoute(String formId) {
        return DBRoute.of(formId.split("_")[0]);
    }

    public static DBRoute getDBRoute(DynamicObject dy) {
        return getDBRoute(dy.getEntityName());
    }
}
