package kd.epm.epbs.common.configuration.enums;

/**
 * Keys of the settings in an app's app_conf.properties.
 */
public enum AppConfigPropEnum {
    /** Entries "appId:businessObject" separated by ';' whose licences open the data models. */
    LICENCE_EPDM_APPS,
    /** The ISV of the platform's own metadata, which the custom metadata check leaves out. */
    PLATFORM_ISV
}
