/*
 * Replacement for the Kalle HTTP client, which no registry serves: a request's outcome, either the
 * succeeded body or the failure's text.
 */
package com.yanzhenjie.kalle.simple;

public class SimpleResponse<S, F> {
    private final S succeed;
    private final F failed;

    public SimpleResponse(S succeed, F failed) {
        this.succeed = succeed;
        this.failed = failed;
    }

    public boolean isSucceed() {
        return failed == null;
    }

    public S succeed() {
        return succeed;
    }

    public F failed() {
        return failed;
    }
}
