/*
 * Decides EPDM licensing from an EPBS config value of ";"-separated "app:bizObj" entries. A
 * missing or empty value returns false at once. Entries are checked in order, only those whose app
 * id passes checkAppId are checked at all, and the loop stops at the first one that passes.
 * check(userId) checks the app together with the business object for that user, while check()
 * checks only the app's licensed modules.
 */
package kd.epm.epdm.mservice.impl;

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
        //需要检查授权的应用
        String[] licenceArr = licences.split(";");
        // Each entry is split on ":", where [0] is the app id and [1] the business object. The
        // result is true only if some checked entry passes.
        for (String applicence : licenceArr) {
            String[] applicenceInfos = applicence.split(":");
            if (LicenceControl.checkAppId(applicenceInfos[0])) {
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
        //需要检查授权的应用
        String[] licenceArr = licences.split(";");
        // The same entry list is used, but only the app id part is checked, and anything after ":"
        // is ignored.
        for (String applicence : licenceArr) {
            String[] applicenceInfos = applicence.split(":");
            if (LicenceControl.checkAppId(applicenceInfos[0])) {
                isCheck = new LicenceControl().checkLicenseModules(applicenceInfos[0]);
            }
            if (isCheck) {
                break;
            }
        }
        return isCheck;
    }
}
