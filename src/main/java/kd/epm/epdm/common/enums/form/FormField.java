package kd.epm.epdm.common.enums.form;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A property of a form; enum constants name them.
 */
public interface FormField {

    String name();

    default long getLong(DynamicObject dy) {
        return dy.getLong(name());
    }

    default String getString(DynamicObject dy) {
        return dy.getString(name());
    }
}
