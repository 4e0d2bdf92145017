/*
 * Resolves the database a main model's data lives on: getLink finds an epdm_link row by number,
 * and getDataSource hands that row, or null, together with a route to DbQueryUtils. A missing link
 * or an unusable database type becomes a business error.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epdm.common.database.AbsDataSource;
import kd.epm.epdm.common.database.DbQueryUtils;

public class MainModelServiceHelper {

    /**
     * The epdm_link data source link of that number; null for no number.
     */
    public static DynamicObject getLink(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        // Only the connection settings are read; the url, username and password are what
        // DbQueryUtils uses to open a link's own database.
        DynamicObject link = QueryServiceHelper.queryOne("epdm_link", "id,number,name,database_type,url,username,password",
                new QFilter[]{new QFilter("number", "=", number)});
        // An unknown number throws rather than returning null, so null from here means only that
        // no number was given.
        if (link == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%s”不存在。", "MainModelServiceHelper_1", "epm-epbs-mservice", new Object[0]), number));
        }
        return link;
    }

    /**
     * The database of the link of that number, else the platform's on dbRoute.
     */
    public static AbsDataSource getDataSource(String linkNumber, String dbRoute) {
        AbsDataSource ds = DbQueryUtils.getDataSource(getLink(linkNumber), dbRoute);
        // Null comes back only when the link's database_type matches no DBTypeEnum and is not
        // "self"; without a link, the platform database is always returned.
        if (ds == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%s”获取数据链接失败。", "MainModelServiceHelper_2", "epm-epbs-mservice", new Object[0]), linkNumber));
        }
        return ds;
    }
}
