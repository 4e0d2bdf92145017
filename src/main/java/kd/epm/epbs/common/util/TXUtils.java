package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Runs work in a new transaction, committed when it returns; on an error it rolls back and
 * rethrows.
 */
public class TXUtils {

    public static void requiresNew(Consumer<TXHandle> work) {
        requiresNewFunc(tx -> {
            work.accept(tx);
            return null;
        });
    }

    public static <R> R requiresNewFunc(Function<TXHandle, R> work) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                return work.apply(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
