package kd.epm.epdm.common.enums;

/**
 * Database types of data source links.
 */
public enum DBTypeEnum {
    H2, POSTGRESQL, MYSQL, ORACLE
}
