/*
 * Exposes the inherited business-common service under the alias EpbsBizCommonMsService.
 * assignModelAdmin only delegates to the parent, so its behaviour is entirely the superclass's.
 */
package kd.epm.epbs.mservice.impl;

import kd.epm.epbs.business.mservice.EpbsBizCommonMsServiceImpl;
import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.EpbsOperationResult;

@SDKMsService(alias = "EpbsBizCommonMsService")
public class BizCommonMsServiceImpl extends EpbsBizCommonMsServiceImpl {

    @Override
    public <T> EpbsOperationResult<T> assignModelAdmin(ModelAdminAssignBean context) {
        return super.assignModelAdmin(context);
    }

}
