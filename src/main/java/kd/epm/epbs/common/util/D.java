package kd.epm.epbs.common.util;

/**
 * Conversions of loosely typed values.
 */
public class D {

    public static String s(Object value) {
        return value == null ? "" : value.toString();
    }

    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return s(value).trim().isEmpty() ? 0L : Long.parseLong(s(value).trim());
    }

    /** True for Boolean true, "Y" and "true", in any case. */
    public static boolean x(Object value) {
        return "Y".equalsIgnoreCase(s(value)) || "true".equalsIgnoreCase(s(value));
    }
}
