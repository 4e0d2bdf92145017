package kd.epm.epdm.common.enums.form;

/**
 * The main model form: type is DataTable unless the model says otherwise, catalog refers to an
 * epdm_catalog, table is the model's own table.
 */
public enum EpdmDatamodelEnum implements FormField {
    id, number, name, type, catalog, table;

    public static String getFormId() {
        return "epdm_datamodel";
    }

    public static FormFields get() {
        return new FormFields(values());
    }
}
