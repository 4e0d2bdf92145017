/*
 * Each constant carries the app id used in metadata queries and in the app's configuration path.
 */
package kd.epm.epbs.common.enums;

/**
 * The apps of this project.
 */
public enum AppTypeEnum {
    EPBS("epbs"), EPDM("epdm");

    private final String appId;

    AppTypeEnum(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
