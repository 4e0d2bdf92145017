/*
 * Checks service lookup and several services called through DispatchServiceHelper: alias
 * resolution in both service factories, refused licence checks, storing model admins and the long
 * text upgrade. The tests share the platform database, and the admin and long text tests leave
 * their rows and table there.
 */
package kd.epm.epbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.Sql;
import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.mservice.impl.BizCommonMsServiceImpl;
import kd.epm.epbs.mservice.upgrade.EpmCustomMetaPageCheckService;
import kd.epm.epdm.mservice.impl.DataModelCUDServiceImpl;
import kd.epm.epdm.mservice.impl.DataModelServiceImpl;
import kd.epm.epdm.mservice.impl.MainModelServiceImpl;
import kd.epm.epdm.mservice.upgrade.HandleLongTextUpgradeService;

import org.junit.Test;

public class BuildJobsTest {

    @Test
    public void servicesAreFoundByAliasOrNameWithoutImpl() {
        // Each factory looks a service up by its short name, and the epbs and epdm factories each
        // return their own licence service class for the same name EpdmLicenceControlService.
        assertTrue(kd.epm.epbs.servicehelper.ServiceFactory.getService("EpbsBizCommonMsService") instanceof BizCommonMsServiceImpl);
        assertTrue(kd.epm.epbs.servicehelper.ServiceFactory.getService("EpdmLicenceControlService") instanceof kd.epm.epbs.mservice.impl.EpdmLicenceControlServiceImpl);
        assertTrue(kd.epm.epbs.servicehelper.ServiceFactory.getService("EpmCustomMetaPageCheckService") instanceof EpmCustomMetaPageCheckService);
        assertTrue(kd.epm.epdm.servicehelper.ServiceFactory.getService("DataModelService") instanceof DataModelServiceImpl);
        assertTrue(kd.epm.epdm.servicehelper.ServiceFactory.getService("DataModelCUDService") instanceof DataModelCUDServiceImpl);
        assertTrue(kd.epm.epdm.servicehelper.ServiceFactory.getService("MainModelService") instanceof MainModelServiceImpl);
        assertTrue(kd.epm.epdm.servicehelper.ServiceFactory.getService("EpdmLicenceControlService") instanceof kd.epm.epdm.mservice.impl.EpdmLicenceControlServiceImpl);
        assertTrue(kd.epm.epdm.servicehelper.ServiceFactory.getService("HandleLongTextUpgradeService") instanceof HandleLongTextUpgradeService);
        // A name with the Impl suffix is not a lookup key; if the call returned, the
        // AssertionError would escape the RuntimeException handler and fail the test.
        try {
            kd.epm.epdm.servicehelper.ServiceFactory.getService("DataModelServiceImpl");
            throw new AssertionError();
        } catch (RuntimeException e) {
            assertEquals("DataModelServiceImpl对应的服务实现未找到!!!", e.getMessage());
        }
    }

    @Test
    public void licenceChecksOfBothAppsAreRefused() {
        for (String app : new String[]{"epbs", "epdm"}) {
            assertFalse((Boolean) DispatchServiceHelper.invokeBizService("epm", app, "EpdmLicenceControlService", "check"));
            // The check must answer false both without arguments and with a model id argument of
            // 1.
            assertFalse((Boolean) DispatchServiceHelper.invokeBizService("epm", app, "EpdmLicenceControlService", "check", 1L));
        }
    }

    @Test
    public void assignModelAdminStoresEachAdminOnce() throws Exception {
        ModelAdminAssignBean bean = new ModelAdminAssignBean();
        bean.setModelId(5000000000L);
        bean.setUserIds(Arrays.asList(1L, 2L));
        assertTrue(assign(bean).isSuccess());
        // User 2 is in both calls, so the sets {1, 2} and {2, 3} must leave three rows for the
        // model, not four.
        bean.setUserIds(Arrays.asList(2L, 3L));
        assertTrue(assign(bean).isSuccess());
        assertEquals(3, Sql.query("select fuser from t_epbs_modeladmin where fmodel = ?", 5000000000L).size());

        // An empty user list must be refused with this message instead of succeeding.
        bean.setUserIds(Collections.emptyList());
        EpbsOperationResult<?> result = assign(bean);
        assertFalse(result.isSuccess());
        assertEquals("模型和用户不能为空。", result.getMessage());
    }

    private EpbsOperationResult<?> assign(ModelAdminAssignBean bean) {
        return (EpbsOperationResult<?>) DispatchServiceHelper.invokeBizService("epm", "epbs", "EpbsBizCommonMsService", "assignModelAdmin", bean);
    }

    @Test
    public void longTextUpgradeWritesEachEntryWhoseTableIsThere() throws Exception {
        DB.execute(null, "create table t_longtext (fid bigint, fseq bigint, ftext varchar)");
        DB.execute(null, "insert into t_longtext values (1, 2, null), (1, 3, null)");
        // The upgrade hook is called with the four arguments "1", "1", "epdm" and "x.sql".
        DispatchServiceHelper.invokeBizService("epm", "epdm", "HandleLongTextUpgradeService", "afterExecuteSqlWithResult", "1", "1", "epdm", "x.sql");
        // Only the row with fseq 2 must get "long text"; the fseq 3 row of the same fid must stay
        // null, so the write is expected to match on fseq as well as fid.
        assertEquals("long text", Sql.query("select ftext from t_longtext where fseq = 2").get(0).get("ftext"));
        assertNull(Sql.query("select ftext from t_longtext where fseq = 3").get(0).get("ftext"));
    }
}
