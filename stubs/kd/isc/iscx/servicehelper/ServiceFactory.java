package kd.isc.iscx.servicehelper;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the integration cloud's service factory: it serves IscResourceBuildService alone.
 */
public class ServiceFactory {

    private static final IscResourceBuildService BUILD_SERVICE = new IscResourceBuildService();

    public static Object getService(String serviceName) {
        if (!"IscResourceBuildService".equals(serviceName)) {
            throw new KDBizException(serviceName);
        }
        return BUILD_SERVICE;
    }
}
