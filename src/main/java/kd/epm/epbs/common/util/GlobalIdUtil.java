/*
 * Issues ids from one synchronized counter, so ids within a JVM strictly increase.
 */
package kd.epm.epbs.common.util;

/**
 * Time-based unique ids, above the int range.
 */
public class GlobalIdUtil {

    private static long lastId;

    public static synchronized long genGlobalLongId() {
        // The millisecond time shifted left by 12 bits leaves room for 4096 ids per millisecond.
        // Beyond that, lastId + 1 takes over.
        lastId = Math.max(lastId + 1, System.currentTimeMillis() << 12);
        return lastId;
    }

    public static String genStringId() {
        return String.valueOf(genGlobalLongId());
    }
}
