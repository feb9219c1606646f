// Stand-in for the Bazaar billing helper's result (a billing service, not rebuilt).
package com.bazaar.util;

/**
 * Holds only success, with no response code or message as in Bazaar's.
 */
public class IabResult {
    private final boolean success;

    IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
