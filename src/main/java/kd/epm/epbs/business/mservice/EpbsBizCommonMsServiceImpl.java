/*
 * Grants model admin rights. For a model id and a list of user ids, it checks the epbs_modeladmin
 * table for each user and builds a row only for pairs that are not there yet. All new rows are
 * saved in one call at the end.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class EpbsBizCommonMsServiceImpl {

    private static final String MODEL_ADMIN = "epbs_modeladmin";

    /**
     * Makes the users admins of the model; a user who already is one is left as is.
     */
    public <T> EpbsOperationResult<T> assignModelAdmin(ModelAdminAssignBean context) {
        // A null context, a null or zero model id, or a null or empty user list returns a failed
        // result with a localized message instead of throwing.
        if (context == null || context.getModelId() == null || context.getModelId() == 0L
                || context.getUserIds() == null || context.getUserIds().isEmpty()) {
            return new EpbsOperationResult<>(false, ResManager.loadKDString("模型和用户不能为空。", "EpbsBizCommonMsServiceImpl_1", "epm-epbs-mservice", new Object[0]));
        }
        List<DynamicObject> admins = new ArrayList<>();
        // The LinkedHashSet drops duplicate user ids and keeps their order, so a list such as [5,
        // 5, 7] yields at most two new rows, not three.
        for (Long userId : new LinkedHashSet<>(context.getUserIds())) {
            QFilter filter = new QFilter("model", "=", context.getModelId()).and(new QFilter("user", "=", userId));
            // The check sees only rows already stored. Rows built in this loop wait in admins
            // until the save below.
            if (QueryServiceHelper.queryOne(MODEL_ADMIN, "id", new QFilter[]{filter}) == null) {
                DynamicObject admin = BusinessDataServiceHelper.newDynamicObject(MODEL_ADMIN);
                admin.set("id", GlobalIdUtil.genGlobalLongId());
                admin.set("model", context.getModelId());
                admin.set("user", userId);
                admins.add(admin);
            }
        }
        // The array is empty when every user was already an admin. The result is success with "OK"
        // in either case.
        SaveServiceHelper.save(admins.toArray(new DynamicObject[0]));
        return new EpbsOperationResult<>(true, "OK");
    }
}
