package kd.epm.epdm.common.enums;

/**
 * Preset catalogs of data models; their rows are in schema.sql.
 */
public enum CataLogPresetEnum {
    /** The public catalog. */
    EPM_THEME("epm_theme");

    private final String longNumber;

    CataLogPresetEnum(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
