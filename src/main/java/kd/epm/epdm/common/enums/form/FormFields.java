/*
 * Holds a form's properties as FormField constants and turns them into a comma-separated select
 * list, or into a map of one object's values, both in the order given.
 */
package kd.epm.epdm.common.enums.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * All properties of a form.
 */
public class FormFields {

    private final FormField[] fields;

    public FormFields(FormField... fields) {
        this.fields = fields;
    }

    public String selectFields() {
        StringBuilder select = new StringBuilder();
        for (FormField field : fields) {
            // No space follows the comma, so number and name give "number,name".
            select.append(select.length() > 0 ? "," : "").append(field.name());
        }
        return select.toString();
    }

    public Map<String, Object> getMap(DynamicObject dy) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FormField field : fields) {
            // The map's keys are the property names in field order, each with the object's current
            // value.
            map.put(field.name(), dy.get(field.name()));
        }
        return map;
    }
}
