/*
 * Answers licence checks against the list of apps configured under LICENCE_EPDM_APPS in the EPBS
 * app settings. Both methods split that value into semicolon-separated entries, split each entry
 * on a colon, and check only apps that LicenceControl.checkAppId accepts. They return true at the
 * first entry that passes. An empty or missing setting gives false without any check. The
 * user-bound check also passes the second part of the entry and the user id; the other check uses
 * only the app part.
 */
package kd.epm.epbs.mservice.impl;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.mservice.EpdmLicenceControlService;

@SDKMsService
public class EpdmLicenceControlServiceImpl implements EpdmLicenceControlService {

    @Override
    public Boolean check(Long userId) {
        boolean isCheck = false;
        String licences = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppId(), AppConfigPropEnum.LICENCE_EPDM_APPS);
        if (StringUtils.isEmpty(licences)) {
            return isCheck;
        }

        // Entries are checked in configured order. With "A:x;B:y", if A passes then B is never
        // checked.
        for (String applicence : licences.split(";")) {
            String[] applicenceInfos = applicence.split(":");
            // 该应用存在则证书判断
            if (LicenceControl.checkAppId(applicenceInfos[0])) {

                // A fresh LicenceControl is made for each entry. A result of false here leaves
                // isCheck false, so the loop moves on to the next entry.
                isCheck = new LicenceControl().checkByAppAndBizObj2(applicenceInfos[0], applicenceInfos[1], userId);

            }
            if (isCheck) {
                break;
            }
        }
        return isCheck;
    }

    @Override
    public Boolean check() {
        boolean isCheck = false;

        String licences = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppId(), AppConfigPropEnum.LICENCE_EPDM_APPS);
        if (StringUtils.isEmpty(licences)) {
            return isCheck;
        }

        for (String applicence : licences.split(";")) {
            String[] applicenceInfos = applicence.split(":");
            // 该应用存在则证书判断
            if (LicenceControl.checkAppId(applicenceInfos[0])) {

                // Only the app part of the entry is used here, so anything after the colon is
                // ignored.
                isCheck = new LicenceControl().checkLicenseModules(applicenceInfos[0]);
            }
            if (isCheck) {
                break;
            }
        }
        return isCheck;
    }
}
