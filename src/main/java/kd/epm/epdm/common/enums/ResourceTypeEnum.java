/*
 * Names the two kinds of data model, each with a display name whose Chinese text is the fallback
 * for its resource key.
 */
package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Types of data models; the number is the enum's name.
 */
public enum ResourceTypeEnum {
    DataTable(new Name("数据表", "ResourceTypeEnum_1")),
    DataView(new Name("视图", "ResourceTypeEnum_2"));

    private final Name name;

    ResourceTypeEnum(Name name) {
        this.name = name;
    }

    /**
     * The number is the constant's own name, "DataTable" or "DataView", so renaming a constant
     * changes the number.
     */
    public String getNumber() {
        return name();
    }

    public Name getName() {
        return name;
    }

    public static class Name {

        private final String description;
        private final String key;

        Name(String description, String key) {
            this.description = description;
            this.key = key;
        }

        /**
         * The text is looked up by key on each call rather than stored, with the description as
         * the default.
         */
        public String getDescription() {
            return ResManager.loadKDString(description, key, "epm-epbs-mservice", new Object[0]);
        }
    }
}
