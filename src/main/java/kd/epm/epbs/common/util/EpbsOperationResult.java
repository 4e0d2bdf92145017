/*
 * Immutable outcome of an operation: a success flag and a message, both final and set in the
 * constructor.
 */
package kd.epm.epbs.common.util;

public class EpbsOperationResult<T> {

    private final boolean success;
    private final String message;

    public EpbsOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
