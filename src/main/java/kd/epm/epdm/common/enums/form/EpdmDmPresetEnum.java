package kd.epm.epdm.common.enums.form;

/**
 * A field of a main model: its model (mainmodel), the epdm_dm data model built from the model's
 * table (datamodel), and the column's number, name, datatype and length.
 */
public enum EpdmDmPresetEnum implements FormField {
    id, mainmodel, datamodel, number, name, datatype, length;

    public static String getFormId() {
        return "epdm_dm_preset";
    }

    public static FormFields get() {
        return new FormFields(values());
    }
}
