/*
 * Serializable result of a compatibility check: a success flag plus an error code that is one of
 * the two constants when set.
 */
package it.upmap.upmap.ui.components;

import java.io.Serializable;

public class CompatibilityCheck implements Serializable {
    public static final int MAP_NOT_COMPATIBLE = 0;
    public static final int WRAPPER_NOT_CONSISTENT = 1;

    private boolean checkSuccessfullyCompleted = false;
    /**
     * Stays -1 when no error code was given, as with the no-argument and one-argument
     * constructors.
     */
    private int errorCode = -1;

    public CompatibilityCheck() {
    }

    public CompatibilityCheck(boolean successfullyCompleted) {
        checkSuccessfullyCompleted = successfullyCompleted;
    }

    public CompatibilityCheck(boolean successfullyCompleted, int error) {
        checkSuccessfullyCompleted = successfullyCompleted;
        errorCode = error;
    }

    public void setCheckSuccessfullyCompleted(boolean successfullyCompleted) {
        checkSuccessfullyCompleted = successfullyCompleted;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isCheckSuccessfullyCompleted() {
        return checkSuccessfullyCompleted;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
