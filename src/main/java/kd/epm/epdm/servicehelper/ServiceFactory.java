/*
 * Maps a service name to an implementation class name and returns the TypesContainer instance for
 * that class.
 */
package kd.epm.epdm.servicehelper;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.mservice.ServiceFactoryHelper;

/**
 * 服务工厂
 *
 */
public class ServiceFactory {

	/**
	 * Built once at class load and shared by every caller.
	 */
	protected static Map<String,String> serviceMap = ServiceFactoryHelper.getServiceMap(new String[]{"kd.epm.epdm.mservice"});

	
	public static Object getService(String serviceName) {
		
		String className = serviceMap.get(serviceName);
		// Unknown names throw with a localized message that names the requested service.
		if(className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到!!!", "ServiceFactory_1", "epm-epbs-mservice", new Object[0]), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}

}
