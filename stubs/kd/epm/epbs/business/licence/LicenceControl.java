package kd.epm.epbs.business.licence;

/**
 * Stand-in for the licence server. It knows which apps are deployed here, and refuses every
 * licence check.
 */
public class LicenceControl {

    /** Whether the app's service factory is on the classpath. */
    public static boolean checkAppId(String appId) {
        try {
            Class.forName("kd.epm." + appId + ".servicehelper.ServiceFactory", false, LicenceControl.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean checkByAppAndBizObj2(String appId, String bizObject, Long userId) {
        return false;
    }

    public boolean checkLicenseModules(String appId) {
        return false;
    }
}
