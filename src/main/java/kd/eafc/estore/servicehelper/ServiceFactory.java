/*
 * Resolves a business service by short name: the static map pairs each name with an implementation
 * class name, and getService passes that class name to TypesContainer for a shared singleton
 * instance.
 */
package kd.eafc.estore.servicehelper;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 业务服务工厂
 */
public class ServiceFactory {

    private  static final Map<String,String> serviceMap = Maps.newHashMapWithExpectedSize(1);

    static {
        serviceMap.put("PermissionUpgradeService","kd.eafc.store.upgrade.service.PermissionUpgradeService");
    }

    public static Object getService(String serviceName){
        // Names not in the map, null included, fail here with a localized error.
        if (serviceMap.get(serviceName) == null){
            throw new KDBizException(String.format(ResManager.loadKDString("[%s]对应的服务实现未找到", "ServiceFactory_0", "eafc-store", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(serviceMap.get(serviceName));
    }
}
