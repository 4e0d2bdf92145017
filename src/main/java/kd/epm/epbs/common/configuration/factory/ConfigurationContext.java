package kd.epm.epbs.common.configuration.factory;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

public enum ConfigurationContext {
    INSTANCE;

    /**
     * The setting from the app's APPID/app_conf.properties, or null.
     */
    public String loadProp(String appId, AppConfigPropEnum prop) {
        return ConfigurationFactory.readFileProps(appId + "/app_conf.properties").get(prop.name());
    }
}
