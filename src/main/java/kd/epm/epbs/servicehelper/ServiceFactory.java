/*
 * Resolves service names to singleton implementation instances. serviceMap is built once, when the
 * class loads, from the kd.epm.epbs.mservice and kd.epm.epbs.unittest packages. getService looks
 * up the class name and asks TypesContainer for its singleton, throwing if the name is unknown.
 */
package kd.epm.epbs.servicehelper;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.mservice.ServiceFactoryHelper;

public class ServiceFactory {

    protected static Map<String, String> serviceMap = ServiceFactoryHelper.getServiceMap("kd.epm.epbs.mservice",
            "kd.epm.epbs.unittest");

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到!!!", "ServiceFactory_1", "epm-epbs-mservice", new Object[0]), serviceName));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
