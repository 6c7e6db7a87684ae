/*
 * Replacement for the Kalle HTTP client, which no registry serves: the answer to a request.
 */
package com.yanzhenjie.kalle.simple;

public abstract class SimpleCallback<S> {
    public abstract void onResponse(SimpleResponse<S, String> response);
}
